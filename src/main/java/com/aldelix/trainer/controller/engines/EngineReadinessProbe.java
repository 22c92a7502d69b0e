package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.cloud.abstraction.EngineReadiness;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Probes a cloud engine instance to determine whether its iPlaybackEngine
 * RMI service is actually reachable.
 *
 * The probe answers the question: can iPlaybackEngine.getName() be called
 * on this engine right now?
 *
 * The liveness check is injectable so the probe logic is testable
 * without an RMI registry. The default implementation attempts a real
 * RMI handshake.
 */
public class EngineReadinessProbe
{
	/**
	 * Strategy for the actual "is the engine reachable" check. Throws
	 * on failure. Any successful return is treated as READY.
	 */
	public interface LivenessCheck
	{
		/**
		 * Any exception marks the engine FAILED, a normal return marks it READY, and a call still
		 * running when the timeout ends marks it TIMED_OUT.
		 */
		void check(String host, int registryPort) throws Exception;
	}


	/**
	 * Default liveness check. Looks up the real iPlaybackEngine RMI stub
	 * and calls getName() to prove the engine's application layer is up.
	 */
	public static final class RmiLivenessCheck implements LivenessCheck
	{
		/**
		 * Swaps the thread context class loader only for the lookup and the getName() call, and
		 * always restores it, because pool threads are reused by later probes.
		 */
		@Override
		public void check(String host, int registryPort) throws Exception
		{
			// Resolve the RMI stub with the class loader that owns iPlaybackEngine.
			ClassLoader original = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(iPlaybackEngine.class.getClassLoader());
			try
			{
				Registry r = LocateRegistry.getRegistry(host, registryPort);
				Object stub = r.lookup(LocalPlaybackEngine.RMI_SERVER_NAME);
				((iPlaybackEngine) stub).getName();
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(original);
			}
		}
	}


	/** Shared runner for probe tasks. */
	private static final ExecutorService PROBE_EXECUTOR = Executors.newCachedThreadPool(r ->
	{
		// Every probe thread has this same name. The cached pool makes a new thread only when none
		// is idle.
		Thread t = new Thread(r, "engine-readiness-probe");
		// daemon so the JVM can exit even if a probe is hanging in RMI lookup
		t.setDaemon(true);
		return t;
	});


	private final LivenessCheck livenessCheck;


	public EngineReadinessProbe()
	{
		this(new RmiLivenessCheck());
	}


	public EngineReadinessProbe(LivenessCheck livenessCheck)
	{
		if (livenessCheck == null)
			throw new IllegalArgumentException("livenessCheck cannot be null");
		this.livenessCheck = livenessCheck;
	}


	/**
	 * Probe the engine. Bounded by the supplied timeout, which must be positive.
	 *
	 * @return an EngineReadiness describing whether the probe succeeded,
	 *         timed out, or failed. Never null.
	 */
	public EngineReadiness probe(final String host, final int registryPort, Duration timeout)
	{
		if (timeout == null || timeout.isZero() || timeout.isNegative())
			throw new IllegalArgumentException("timeout must be a positive Duration");

		// Taken before the task is submitted, so every result carries the same deadline whether
		// the probe succeeded, timed out or failed.
		final Instant deadline = Instant.now().plus(timeout);

		Future<?> future = PROBE_EXECUTOR.submit(() ->
		{
			livenessCheck.check(host, registryPort);
			return null;
		});

		try
		{
			// Blocks the caller for at most the timeout. For example, a 5 s timeout waits
			// 5,000,000,000 ns.
			future.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
			return new EngineReadiness(EngineReadiness.ReadinessState.READY, null, deadline);
		}
		catch (TimeoutException e)
		{
			// Cancel the underlying RMI call so we don't leak a thread.
			future.cancel(true);
			return new EngineReadiness(
				EngineReadiness.ReadinessState.TIMED_OUT,
				"engine-readiness probe timed out after " + timeout.toMillis() + " ms",
				deadline);
		}
		catch (ExecutionException e)
		{
			// The check's own exception is unwrapped, so the message names it rather than
			// ExecutionException.
			return new EngineReadiness(
				EngineReadiness.ReadinessState.FAILED,
				describe(e.getCause()),
				deadline);
		}
		catch (InterruptedException e)
		{
			future.cancel(true);
			// Restores the interrupt flag that get() cleared, so callers further up still see it.
			Thread.currentThread().interrupt();
			return new EngineReadiness(
				EngineReadiness.ReadinessState.FAILED,
				"Engine readiness probe interrupted: " + describe(e),
				deadline);
		}
	}


	private static String describe(Throwable t)
	{
		// Examples: null gives the fixed text, an exception with no message gives only its class
		// name, and anything else gives "class: message".
		if (t == null)
			return "unknown error (no cause reported)";
		String msg = t.getMessage();
		if (msg == null || msg.isEmpty())
			return t.getClass().getName();
		return t.getClass().getName() + ": " + msg;
	}
}
