/*
 * Gives Kotlin's Random API a source backed by the calling thread's ThreadLocalRandom, which
 * AbstractPlatformRandom reaches through getImpl.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.AbstractPlatformRandom;

import java.util.concurrent.ThreadLocalRandom;

import java.util.Random;

public final class ThreadRandom extends AbstractPlatformRandom {
    // Backed by the calling thread's ThreadLocalRandom instance.
    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
