/*
 * Supplies media3 with the extractors built by ExtractorArrayProvider.createExtractors on each
 * call.
 */
package app.charset;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

public final class TsExtractorFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors() {
        return ExtractorArrayProvider.createExtractors();
    }
}
