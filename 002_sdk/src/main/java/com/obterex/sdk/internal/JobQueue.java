/*
 * Unbounded thread-safe FIFO queue that holds Job callbacks until a consumer polls and runs them.
 */
package com.obterex.sdk.internal;

import com.obterex.sdk.proguardkeep.Proguard;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 缓存待执行任务的线程安全队列
 *
 */

public class JobQueue extends ConcurrentLinkedQueue<JobQueue.Job> implements Proguard {
    public interface Job extends Proguard {
        void run();
    }
}
