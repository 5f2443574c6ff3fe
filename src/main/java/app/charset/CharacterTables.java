/*
 * Holds fixed lookup tables for showing text from a 7-bit character set: a Cyrillic replacement
 * alphabet, a mapping from a small repertoire index to a three-letter language code, and a shared
 * map from language codes to per-code replacement maps. The static initializer builds every
 * replacement map once, when the class loads, and registers each one under several codes, so
 * aliases such as "deu", "ger" and "de" point to the same map instance. A caller turns an index
 * into a code with getLanguageCode, fetches that language's map through getSubstitutions, then
 * looks up a character code in it.
 */
package app.charset;

import java.util.HashMap;
import java.util.Map;

/**
 * Character tables: a Cyrillic alphabet and per-language substitutions
 * for the national option positions of the 7-bit character set.
 */
public abstract class CharacterTables {

    /**
     * Cyrillic replacement alphabet, one character per code starting at 0x20.
     */
    public static String getAlphabet() {
        return " !\"#\u00a4%\u044b'()*+,-./0123456789:;<=>?"
                + "\u042e\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0416\u0412\u042c\u042b\u0417\u0428\u042d\u0429\u0427\u042a"
                + "\u044e\u0430\u0431\u0446\u0434\u0435\u0444\u0433\u0445\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u044f\u0440\u0441\u0442\u0443\u0436\u0432\u044c\u044b\u0437\u0448\u044d\u0449\u0447\u044a";
    }

    /**
     * Only indices 1 through 7 pick a specific language; 0, negative values and anything above 7
     * all fall to "eng". Every code this method can return is a key in the substitutions map, so
     * its result can go straight into getSubstitutions().get(...).
     */
    public static String getLanguageCode(final int index) {
        switch (index) {
            case 1:
                return "fra"; // char repertoire 1 French 
            case 2:
                return "swe"; // char repertoire 2 Swedish
            case 3:
                return "ces"; // char repertoire 3 Czech
            case 4:
                return "deu"; // char repertoire 4 German
            case 5:
                return "spa"; // char repertoire 5 Spanish
            case 6:
                return "ita"; // char repertoire 6 Italian
            case 7:
                return "ron"; // char repertoire 7 Romanian
            default:
                return "eng"; // char repertoire 0 English or undefined
        }
    }

    /**
     * the map of substitutions, keyed by language code; each value maps a character code to its replacement
     */
    private final static Map substitutions = new HashMap();

    /**
     * Returns the live shared map itself, not a copy. Changing it, or any inner map, alters
     * lookups for every later caller and for every alias code that shares that inner map.
     */
    public static Map getSubstitutions() {
        return substitutions;
    }

    static {
        // The inner maps use raw types with autoboxed keys: int literals become Integer keys and
        // char literals become Character values. A lookup must pass an int or Integer; get('#')
        // boxes to a Character, which never equals an Integer key, so it returns null.
        Map italian = new HashMap();
        italian.put(0x23, '\u00A3');
        italian.put(0x24, '$');
        italian.put(0x40, '\u00E9');

        italian.put(0x5B, '\u00B0');
        italian.put(0x5C, '\u00E7');
        italian.put(0x5D, '\u00E8');
        italian.put(0x5E, '^');
        italian.put(0x5F, '#');
        italian.put(0x60, '\u00F9');

        italian.put(0x7B, '\u00E0');
        italian.put(0x7C, '\u00F2');
        italian.put(0x7D, '\u00E8');
        italian.put(0x7E, '\u00EC');
        // The same map object goes in under both the three-letter and the two-letter code.
        substitutions.put("ita", italian);
        substitutions.put("it", italian);

        // Codes that keep their ASCII meaning (0x23, 0x24, 0x5E, 0x5F, 0x60) still get explicit
        // entries, so get returns the plain character for them instead of null.
        Map deu = new HashMap();
        deu.put(0x23, '#');
        deu.put(0x24, '$');

        deu.put(0x40, '\u00A7'); // §
        deu.put(0x5B, '\u00C4'); // Ä
        deu.put(0x5C, '\u00D6'); // Ö
        deu.put(0x5D, '\u00DC'); // Ü
        deu.put(0x5E, '^');
        deu.put(0x5F, '_');        

        deu.put(0x60, '`');

        deu.put(0x7B, '\u00E4'); // ä
        deu.put(0x7C, '\u00F6'); // ö
        deu.put(0x7D, '\u00FC'); // ü
        deu.put(0x7E, '\u00DF'); // ß
        substitutions.put("deu", deu);
        // "ger" is a second three-letter alias next to "deu"; all three keys share one map.
        substitutions.put("ger", deu);
        substitutions.put("de", deu);

        Map fra = new HashMap();
        fra.put(0x23, '\u00E9'); // # é          
        fra.put(0x24, '\u00EF'); // $ ï    
        fra.put(0x40, '\u00E0'); 
        fra.put(0x5B, '\u00EB'); // [ ë
        fra.put(0x5C, '\u00EA'); // \ ê
        fra.put(0x5D, '\u00F9'); // ]
        fra.put(0x5E, '\u00EE'); // ^

        fra.put(0x5F, '#');
        fra.put(0x60, '\u00E8'); 

        fra.put(0x7B, '\u00E2'); // { â
        fra.put(0x7C, '\u00F4'); // | ô
        fra.put(0x7D, '\u00FB'); // } û
        fra.put(0x7E, '\u00E7'); // ~ ç          
        substitutions.put("fra", fra);
        substitutions.put("fre", fra);
        substitutions.put("fr", fra);

        // English overrides only 0x23, so get returns null for every other code in this map.
        Map eng = new HashMap();
        eng.put(0x23, '\u00A3'); // £  
        substitutions.put("eng", eng);
        substitutions.put("en", eng);

        Map swe = new HashMap();
        swe.put(0x23, '#');
        swe.put(0x24, '\u00A4'); // ¤
        swe.put(0x40, '\u00C9');     
        swe.put(0x5B, '\u00C4'); // Ä
        swe.put(0x5C, '\u00D6'); // Ö
        swe.put(0x5D, '\u00C5'); // Å
        swe.put(0x5E, '\u00DC'); // Ü
        swe.put(0x5F, '_');
        swe.put(0x60, '\u00E9'); 
        swe.put(0x7B, '\u00E4'); // ä
        swe.put(0x7C, '\u00F6'); // ö
        swe.put(0x7D, '\u00E5'); // å
        swe.put(0x7E, '\u00FC'); // ü
        // One map serves the Swedish, Finnish, Danish, Norwegian and Hungarian codes, so an edit
        // to it changes all ten keys at once.
        substitutions.put("swe", swe);
        substitutions.put("sv", swe); 
        substitutions.put("fin", swe); 
        substitutions.put("fi", swe); 
        substitutions.put("dan", swe); 
        substitutions.put("da", swe); 
        substitutions.put("nor", swe); 
        substitutions.put("no", swe);
        substitutions.put("hun", swe);
        substitutions.put("hu", swe);

        Map ces = new HashMap();
        ces.put(0x23, '#');      
        ces.put(0x24, '$'); // $        
        ces.put(0x40, '\u010C'); 

        ces.put(0x5B, '\u0164'); // Ť
        ces.put(0x5C, '\u017D'); // Ž
        ces.put(0x5D, '\u00DD'); // Ý
        ces.put(0x5E, '\u0160'); // Š
        ces.put(0x5F, '\u010E'); // Ď    
        ces.put(0x60, '\u010D'); // č

        ces.put(0x7B, '\u0165'); // ť
        ces.put(0x7C, '\u017E'); // ž
        ces.put(0x7D, '\u00FD'); // ý
        ces.put(0x7E, '\u0161'); // š     

        // The Czech map is also registered under the Slovak codes "slk", "slo" and "sk".
        substitutions.put("ces", ces);
        substitutions.put("cze", ces);
        substitutions.put("cs", ces);
        substitutions.put("slk", ces);
        substitutions.put("slo", ces);
        substitutions.put("sk", ces);


        // Repertoire indices never produce the Polish, Turkish, Croatian or Estonian codes; these
        // maps are reached only when a caller passes one of their codes directly.
        Map pol = new HashMap();
        pol.put(0x23, '#');
        pol.put(0x24, '\u0144'); // ń
        pol.put(0x40, '\u0105');

        pol.put(0x5B, '\u017B'); // Ż
        pol.put(0x5C, '\u015A'); // Ś
        pol.put(0x5D, '\u0141'); // Ł
        pol.put(0x5E, '\u0107'); // ć
        pol.put(0x5F, '\u00F3'); // ó        
        pol.put(0x60, '\u0119'); // ę

        pol.put(0x7B, '\u017C'); // ż
        pol.put(0x7C, '\u015B'); // ś
        pol.put(0x7D, '\u0142'); // ł
        pol.put(0x7E, '\u017A'); // ź        

        substitutions.put("pol", pol);
        substitutions.put("pl", pol);

        Map tur = new HashMap();
        tur.put(0x23, '\u00A3');
        tur.put(0x24, '$');

        tur.put(0x40, '\u0130'); // İ
        tur.put(0x5B, '\u015E'); // Ş
        tur.put(0x5C, '\u00D6');
        tur.put(0x5D, '\u00C7');
        tur.put(0x5E, '\u00DC');
        tur.put(0x5F, '\u011F');        
        tur.put(0x60, '\u0131'); 

        tur.put(0x7B, '\u015F');
        tur.put(0x7C, '\u00F6');
        tur.put(0x7D, '\u00E7');
        tur.put(0x7E, '\u00FC');

        substitutions.put("tur", tur);
        substitutions.put("tr", tur);

        Map hrv = new HashMap();
        hrv.put(0x23, '#');
        hrv.put(0x24, '$');

        hrv.put(0x40, '\u010C'); // Č
        hrv.put(0x5B, '\u0160'); // Š
        hrv.put(0x5C, '\u0110'); // Đ
        hrv.put(0x5D, '\u0106'); // Ć
        hrv.put(0x5E, '\u017D'); // Ž
        hrv.put(0x5F, '_');        

        hrv.put(0x60, '\u010D'); 

        hrv.put(0x7B, '\u0161'); // š
        hrv.put(0x7C, '\u0111'); // đ
        hrv.put(0x7D, '\u0107'); // ć
        hrv.put(0x7E, '\u017E'); // ž

        // The Croatian map also serves the Serbian and Slovenian codes.
        substitutions.put("hrv", hrv);
        substitutions.put("hr", hrv);
        substitutions.put("srp", hrv);
        substitutions.put("sr", hrv);
        substitutions.put("slv", hrv);
        substitutions.put("sl", hrv);

        Map est = new HashMap();
        est.put(0x23, '#');
        est.put(0x24, '\u00A4'); // ¤

        est.put(0x40, '\u0160'); // Š
        est.put(0x5B, '\u00C4');
        est.put(0x5C, '\u00D6');
        est.put(0x5D, '\u00D5');
        est.put(0x5E, '\u00DC');
        est.put(0x5F, '\u0160');  // Š        

        est.put(0x60, '\u0161');

        est.put(0x7B, '\u00E4');
        est.put(0x7C, '\u00F6');
        est.put(0x7D, '\u00F5');
        est.put(0x7E, '\u00FC');

        substitutions.put("est", est);
        substitutions.put("et", est);

        Map ron = new HashMap();
        ron.put(0x23, '#');
        ron.put(0x24, '\u00A4'); // ¤

        ron.put(0x40, '\u021A'); // Ț
        ron.put(0x5B, '\u00C2');
        ron.put(0x5C, '\u0218');
        ron.put(0x5D, '\u00CE');
        ron.put(0x5E, '\u0102');
        ron.put(0x5F, '\u021A');
        ron.put(0x60, '\u021B'); // ț

        ron.put(0x7B, '\u00E2');
        ron.put(0x7C, '\u0219');
        ron.put(0x7D, '\u00EE');
        ron.put(0x7E, '\u0103');

        substitutions.put("ron", ron);
        substitutions.put("rum", ron);
        substitutions.put("ro", ron);

        Map spa = new HashMap();
        spa.put(0x23, '\u00A3'); // £
        spa.put(0x24, '$');
        // The Spanish map keeps '@' at 0x40 as an explicit entry, unlike the other maps, which
        // replace that code.
        spa.put(0x40, '@');

        spa.put(0x5B, '\u00A1'); //¡
        spa.put(0x5C, '\u00D1'); // Ñ
        spa.put(0x5D, '\u00BF'); // ¿                
        spa.put(0x5E, '^');
        spa.put(0x5F, '_');        
        spa.put(0x60, '\u00B0'); // °

        spa.put(0x7B, '\u00E1');
        spa.put(0x7C, '\u00F1');
        spa.put(0x7D, '\u00ED');
        spa.put(0x7E, '\u00F3');

        substitutions.put("spa", spa);
        substitutions.put("es", spa);
        // The Spanish map is also registered under the Portuguese codes "por" and "pt".
        substitutions.put("por", spa);
        substitutions.put("pt", spa);
    }
}
