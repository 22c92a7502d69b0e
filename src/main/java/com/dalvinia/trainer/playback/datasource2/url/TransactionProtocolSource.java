package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The protocol of the transaction being played: "https://" for a secure transaction, else
 * "http://".
 */
public class TransactionProtocolSource<T> extends BaseDataSource<T>
{
	public TransactionProtocolSource(DataSourceInitializer init)
	{
		super(init);
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into)
	{
		HttpTransaction txn = assembler.getTransaction();
		String protocol = (txn != null && txn.isSecure()) ? HttpConstants.HTTPS_PROTOCOL : HttpConstants.HTTP_PROTOCOL;
		into.add(ByteBuffer.wrap(protocol.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public String toString()
	{
		return "{protocol}";
	}

	private static final long serialVersionUID = 1L;
}
