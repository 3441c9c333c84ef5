/*
 * Test helper that serves a folder over HTTP with Jetty, and pumps the Robolectric main looper
 * while background download work finishes.
 */
package com.example.multi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.robolectric.shadows.ShadowLooper;

/** 测试用的文件服务器：Jetty 在 127.0.0.1 的空闲端口上提供一个目录，支持 Range 请求 */
class FileServer {
	/**
	 * Port 0 lets the system pick a free port. url reads the bound port back only after start, so
	 * start must come first.
	 */
	final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	final String url;

	FileServer(File dir) throws Exception {
		ResourceHandler handler = new ResourceHandler();
		handler.setBaseResource(ResourceFactory.root().newResource(dir.toPath()));
		server.setHandler(handler);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** 处理主线程消息，直到条件成立（最多20秒） */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Each pass runs queued main-thread messages so that handlers posted by worker threads can
		// update views. The condition is then rechecked after a 10 ms sleep, and the assertion
		// fails the test once the deadline passes.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
