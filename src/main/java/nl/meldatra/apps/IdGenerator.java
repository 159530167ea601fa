/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never receive
 * the same code.
 */
package nl.meldatra.apps;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ for every call in this process. */
final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int next() {
		return NEXT.getAndIncrement();
	}
}
