package common.api.utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of reusable objects: get() gives an idle one or a new one, free() keeps it for reuse.
 */
public class NObjectPool<V> {

	private final NCreateFunction<V> creator;
	private final ConcurrentLinkedQueue<V> idle = new ConcurrentLinkedQueue<>();
	private final AtomicInteger idleSize = new AtomicInteger();
	private volatile int maxSize;

	public NObjectPool(NCreateFunction<V> creator, int maxSize) {
		this.creator = creator;
		this.maxSize = maxSize;
	}

	public V get() {
		V obj = idle.poll();
		if (obj == null)
			return creator.create();
		idleSize.decrementAndGet();
		return obj;
	}

	public void free(V obj) {
		if (obj == null)
			return;
		if (idleSize.incrementAndGet() <= maxSize)
			idle.offer(obj);
		else
			idleSize.decrementAndGet();
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
