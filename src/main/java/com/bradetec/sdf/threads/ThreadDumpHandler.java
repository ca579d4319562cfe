/*
 * Builds thread dumps by creating a ThreadDump and writing it straight away, and provides a main
 * that sets up known thread states and writes two dumps five seconds apart. The test threads form
 * three deadlock cycles of two threads each (plain monitors, ReentrantLocks, and a mix), plus one
 * thread waiting on a monitor, one spinning thread and one thread that ends between the dumps. The
 * second dump can report CPU use because ThreadDump measures each thread's CPU time against the
 * stats it saved from the previous dump.
 */
package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadDumpHandler {

	/**
	 * Generate a thread dump and write to a state writer.
	 * 
	 * @param writer the writer receiving the thread dump output
	 */
	public static synchronized void writeThreadDump(IStateWriter writer) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
		// The class-level lock makes each create-and-write cycle through this method run as one
		// unit, so the dump that is written is the one just created.
		ThreadDump threadDump = ThreadDump.createThreadDump();
		threadDump.writeThreadDump(writer);
	}

	public static boolean isLockInfoSupported() {
		return ThreadDump.isLockInfoSupported();
	}

	public static void main(String[] args) {
		System.out.println("Setting up threads for test.");
		System.out.println("\nThere are six deadlocked threads in total: 3 deadlock cycles");
		System.out.println("each involving 2 threads.  A 1.6 JVM should detect all three");
		System.out.println("cycles.  A 1.5 JVM will only detect 1 cycle (2 threads) since");
		System.out.println("two of the deadlocks involve synchronizers.");
		System.out.println("\nOne thread spins, consuming a large amount of CPU.  This should");
		System.out.println("be picked up and reported in the second thread dump if the JVM");
		System.out.println("has CPU monitoring enabled.");

		setupTestThreads();

		System.out.println();

		try {
			IStateWriter writer = new TestStdoutWriter();
			System.out.println("\nThread dump 1...");
			writeThreadDump(writer);
			
			System.out.println("\nSleeping for 5 seconds...");
			// Five seconds is far below SAVED_CPU_STATS_TIMEOUT_MINS, so the second dump still has
			// the first dump's saved CPU stats and can show per-thread usage.
			try { Thread.sleep(5000); } catch (InterruptedException ie) { }
			
			System.out.println("\nThread dump 2 (may include CPU usage info)...");
			writeThreadDump(writer);
		} catch (Exception e){
			System.err.println("Failed to generate thread dump");
			e.printStackTrace();
		} finally{
			// Runs whether or not the dumps succeed; every test thread is a daemon, so the JVM can
			// exit once main returns.
			shutdownRequested = true;
		}
	}

	/*
	 * Thread setup code for test/debug
	 */
	static Object monitor1 = new String("monitor1");
	/**
	 * new String gives each monitor its own object, so it is not an interned literal that
	 * unrelated code could also lock.
	 */
	static Object monitor2 = new String("monitor2");
	static Object monitor3 = new String("monitor3");

	/**
	 * ReentrantLocks are synchronizers rather than monitors, so deadlocks on them are only found
	 * through findDeadlockedThreads and show under "Locked synchronizers".
	 */
	static Lock lock1 = new ReentrantLock();
	static Lock lock2 = new ReentrantLock();
	static Lock lock3 = new ReentrantLock();

	/**
	 * volatile so the waiting thread sees the value that main sets.
	 */
	static volatile boolean shutdownRequested = false;

	public static void setupTestThreads() {
		// Nine slots: six deadlock threads, then the waiting, busy and short-lived threads.
		Thread[] threads = new Thread[9];

		class DeadlockThread extends Thread {
			Object lockA = null;
			Object lockB = null;

			public DeadlockThread(String name, Object lockA, Object lockB) {
				super(name);
				this.lockA = lockA;
				this.lockB = lockB;
			}

			private void doDeadlockA() {
				if (lockA instanceof Lock) {
					((Lock)lockA).lock();
					System.out.println("Thread " + getName() + " got lock A (synchronizer).  Sleeping...");
					// The one-second pause lets the partner thread take its own first lock, so
					// each thread then blocks on the lock the other holds; without it one thread
					// could take both locks and finish.
					try { sleep(1000); } catch(InterruptedException ie) {}	// allow other threads to similarly lock first synchronizer
					doDeadlockB();
					((Lock)lockA).unlock();
				} else {
					synchronized (lockA) {
						System.out.println("Thread " + getName() + " got lock A (monitor).  Sleeping...");
						try { sleep(1000); } catch(InterruptedException ie) {}	// allow other threads to similarly lock first monitor
						doDeadlockB();
					}
				}
			}

			private void doDeadlockB() {
				if (lockB instanceof Lock) {
					((Lock)lockB).lock();
					System.out.println("Thread " + getName() + " got lock B (synchronizer).  Done.");
					((Lock)lockB).unlock();
				} else {
					synchronized (lockB) {
						System.out.println("Thread " + getName() + " got lock B (monitor).  Done.");
					}
				}
			}

			// start the deadlock from monitor A
			public void run() {
				doDeadlockA();
			}
		};

		// monitors
		threads[0] = new DeadlockThread("Monitor Deadlock Thread 1", monitor1, monitor2);

		// Same monitors in reverse order: thread 1 holds monitor1 and wants monitor2, thread 2
		// holds monitor2 and wants monitor1.
		threads[1] = new DeadlockThread("Monitor Deadlock Thread 2", monitor2, monitor1);

		// synchronizers
		threads[2] = new DeadlockThread("Synchronizer Deadlock Thread 1", lock1, lock2);

		threads[3] = new DeadlockThread("Synchronizer Deadlock Thread 2", lock2, lock1);

		// mix of monitor and synchronizer
		threads[4] = new DeadlockThread("Monitor-Synchronizer Deadlock Thread 1", monitor3, lock3);

		// Mixed cycle: one thread holds monitor3 and wants lock3, the other holds lock3 and wants
		// monitor3.
		threads[5] = new DeadlockThread("Monitor-Synchronizer Deadlock Thread 2", lock3, monitor3);

		class WaitThread extends Thread {
			Object waitObj;

			public WaitThread(String name, Object waitObj) {
				super(name);
				this.waitObj = waitObj;
			}

			private void doWait() {
				synchronized(waitObj) {
					System.out.println("Thread " + getName() + " waiting...");
					try {
						// The flag is checked again after every wake-up, so a spurious wake-up
						// sends the thread back to waiting.
						while (!shutdownRequested) {
							waitObj.wait();
						}
					} catch (InterruptedException ie) {}
				}
			}

			public void run() {
				doWait();
			}
		};

		// waiting thread
		threads[6] = new WaitThread("Waiting Thread", new Integer(0));	// any object is acceptable


		class BusyThread extends Thread {
			public BusyThread(String name) {
				super(name);
			}

			private void getBusy() {
				int i = 0;
				while (true) {
					// i runs 0, 1, …, 101 and then resets to 0, looping forever so the thread
					// stays runnable and keeps using CPU.
					i = (i > 100) ? 0 : i+1;
				}
			}

			public void run() {
				getBusy();
			}
		};

		// compute-bound thread that should have CPU usage attributed to it
		threads[7] = new BusyThread("Busy Thread");


		class ShortLifeThread extends Thread {
			private int m_lifetime;	// alive seconds

			public ShortLifeThread(String name, int lifetime) {
				super(name);
				m_lifetime = lifetime;
			}

			private void sleepAndTerminate() {
				System.out.println("Thread " + getName() + " sleeping for " + m_lifetime + " seconds...");
				try { sleep(m_lifetime * 1000); } catch (InterruptedException ie) {}
				System.out.println("Thread " + getName() + " done.");
			}

			public void run() {
				sleepAndTerminate();
			}
		}

		// At 5 seconds it should be alive during the first dump and finished by the second (about
		// 2 s of setup plus the 5 s sleep), so the two dumps differ.
		threads[8] = new ShortLifeThread("Short-Lived Thread", 5);


		for (int i=0; i<threads.length; i++) {
			// setDaemon has to be called before start; as daemons, the deadlocked threads cannot
			// keep the JVM alive.
			threads[i].setDaemon(true);
			threads[i].start();
		}

		// sleep to let all threads start and begin waiting on monitors
		try { Thread.sleep(2000); } catch (InterruptedException ie) {}
	}
}
