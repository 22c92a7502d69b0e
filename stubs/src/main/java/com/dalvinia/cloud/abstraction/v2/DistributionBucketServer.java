/*
 * Stand-in for the public distribution bucket from which cloud engines download their installer (an S3 bucket that
 * UserDataEngines and the Azure launcher list and check over HTTPS at the host of the DistributionHost setting). It
 * serves one bucket of the S3 stand-in (S3V2Adapter, cloud-stand-ins/s3/BUCKET under the preferences folder) on
 * 127.0.0.1 over HTTPS, anonymously: GET /?list-type=2&prefix=P answers an S3 ListBucketResult, HEAD or GET /KEY
 * the object.
 *
 * usage: DistributionBucketServer PORT KEYSTORE PASSWORD BUCKET   (KEYSTORE: a PKCS12 key store with the server's
 * key and certificate; the controller trusts it through javax.net.ssl.trustStore)
 */
package com.dalvinia.cloud.abstraction.v2;

import com.aldelix.trainer.model.SystemProperties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DistributionBucketServer
{
	public static void main(String[] args) throws Exception
	{
		if(args.length != 4)
		{
			System.err.println("usage: DistributionBucketServer PORT KEYSTORE PASSWORD BUCKET");
			System.exit(2);
		}
		SystemProperties.setPreferencesFileLocation(System.getProperty("PreferencesFileLocation", SystemProperties.DEFAULT_PREFERENCES_LOCATION));
		char[] password = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(args[1]))
		{
			keys.load(in, password);
		}
		KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		key_managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(key_managers.getKeyManagers(), null, null);

		final Path root = new File(StandInState.getFolder(), "s3/" + args[3]).toPath();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> answer(exchange, root, args[3]));
		server.start();
		System.out.println("serving " + root + " at https://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private static void answer(HttpExchange exchange, Path root, String bucket) throws IOException
	{
		String key = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body;
		int status = 200;
		if(key.isEmpty() && query != null && query.contains("list-type=2"))
		{
			String prefix = "";
			for(String parameter : query.split("&"))
				if(parameter.startsWith("prefix="))
					prefix = URLDecoder.decode(parameter.substring(7), "UTF-8");
			List<String> found = S3V2Adapter.listKeys(root, prefix);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
			xml.append("<Name>").append(escape(bucket)).append("</Name><Prefix>").append(escape(prefix)).append("</Prefix><KeyCount>")
					.append(found.size()).append("</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
			for(String found_key : found)
				xml.append("<Contents><Key>").append(escape(found_key)).append("</Key><Size>").append(Files.size(root.resolve(found_key))).append("</Size></Contents>");
			body = xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
		}
		else
		{
			Path file = root.resolve(key).normalize();
			if(key.isEmpty() || !file.startsWith(root) || !Files.isRegularFile(file))
			{
				status = 404;
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code><Key>" + escape(key) + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
			}
			else
				body = Files.readAllBytes(file);
		}
		if(exchange.getRequestMethod().equals("HEAD"))
		{
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(status, -1);
		}
		else
		{
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
