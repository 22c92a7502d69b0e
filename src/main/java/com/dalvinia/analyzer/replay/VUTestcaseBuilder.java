package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.VirtualUser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds the testcase of a replay from what a virtual user plays: a page for each page it starts,
 * holding the requests it sent and the responses it received. The changes are made on the
 * thread of the builder's {@link Updater}, in the order they happen.
 */
public class VUTestcaseBuilder
{
	/**
	 * Applies changes to the replay testcase, one after the other, on its own thread.
	 */
	public class Updater
	{
		public synchronized void scheduleUpdate(final TestcaseUpdate update)
		{
			if (_executor.isShutdown())
				return;
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						update.update(_testcase);
					}
					catch (RuntimeException e)
					{
						Debug.log.out("VUTestcaseBuilder - unable to update the replay testcase", e);
					}
				}
			});
		}

		/**
		 * Ends the updater once the changes already scheduled are applied, and stops following
		 * the user.
		 */
		public void dispose()
		{
			_user.removeVUEventListener(_listener);
			synchronized (this)
			{
				_executor.shutdown();
			}
		}
	}

	public VUTestcaseBuilder(VirtualUser user, HTTPTestCase testcase)
	{
		_user = user;
		_testcase = testcase;
		_executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable task)
			{
				Thread thread = new Thread(task, "Replay testcase builder");
				thread.setDaemon(true);
				return thread;
			}
		});
		user.addVUEventListener(_listener);
	}

	public Updater getUpdater()
	{
		return _updater;
	}

	/**
	 * Returns the request as it was written to the server: the last message the handler's
	 * assembler wrote, else the recorded request.
	 */
	private static HttpRequest captureSentRequest(HttpTransaction txn, ChannelConnectionHandler handler)
	{
		if (handler instanceof ServerConnectionHandler)
		{
			HttpAssembler<?> assembler = ((ServerConnectionHandler) handler).getAssembler();
			if (assembler != null && assembler.countHeldMessages() > 0)
			{
				Object written = assembler.captureWrittenMessage(assembler.countHeldMessages() - 1);
				if (written instanceof HttpRequest)
					return (HttpRequest) written;
			}
		}
		return txn.getRequest();
	}

	private final BaseVUListener _listener = new BaseVUListener()
	{
		@Override
		public void pageStarted(final Object id)
		{
			final String title = id instanceof Integer ? _user.getCurrentTestcaseStep().getUserDefinedTitle() : null;
			_updater.scheduleUpdate(new TestcaseUpdate(id)
			{
				@Override
				public void update(HTTPTestCase replay_testcase)
				{
					WebPage page = new WebPage();
					if (title != null)
						page.setUserDefinedTitle(title);
					replay_testcase.add(page);
					_page = page;
				}
			});
		}

		@Override
		public void responseCompleted(final HttpTransaction txn, ChannelConnectionHandler handler)
		{
			HttpRequest request = captureSentRequest(txn, handler);
			HttpResponse response = handler instanceof ServerConnectionHandler ? ((ServerConnectionHandler) handler).peekResponse() : null;
			final HttpTransaction replayed = HttpTransactionFactory.createTransaction(request, txn.isSecure());
			if (response != null)
				replayed.setResponse(HttpResponseFactory.cloneResponse(response));
			replayed.setTitle(txn.getTitle());
			// the replayed transaction keeps the id of the recorded one, so each can be found from the other
			replayed.setTestId(txn.getTransactionId());
			_updater.scheduleUpdate(new TestcaseUpdate(txn)
			{
				@Override
				public void update(HTTPTestCase replay_testcase)
				{
					if (_page == null)
					{
						_page = new WebPage();
						replay_testcase.add(_page);
					}
					_page.addTransaction(replayed);
				}
			});
		}

		@Override
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, final com.aldelix.util.Error error)
		{
			if (error == null)
				return;
			_updater.scheduleUpdate(new TestcaseUpdate(txn)
			{
				@Override
				public void update(HTTPTestCase replay_testcase)
				{
					if (_page != null)
						_page.addError(error);
				}
			});
		}
	};

	private final VirtualUser _user;
	private final HTTPTestCase _testcase;
	private final ExecutorService _executor;
	private final Updater _updater = new Updater();
	private WebPage _page;
}
