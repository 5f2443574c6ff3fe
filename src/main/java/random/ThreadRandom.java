package random;

import A4.l_2;

import B4.a_2;

import j$.util.concurrent.ThreadLocalRandom;

import java.util.Random;

public final class ThreadRandom extends a_2 {
    // Backed by the calling thread's ThreadLocalRandom instance.
    @Override
    public Random d() {
        // Fetched on every call so each thread uses its own generator; caching it in a field would
        // share one thread's instance across threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        l_2.d(current, "current(...)");
        return current;
    }
}
