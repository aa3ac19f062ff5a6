/*
 * Serves the master over HTTP with the JDK's HttpServer. Each request path is split on slashes and
 * mapped either to a read of the master's state, returned as Gson JSON, or to a command sent to
 * one executor. Reads answer 200, an unknown executor or route gets 404, a looping tree gets 409,
 * and a command handed to an executor gets 202.
 */
package com.cloud.dc.master;

import com.cloud.dc.config.MasterHttpServiceConfig;
import com.cloud.dc.data.entity.ExecutorDetails;
import com.cloud.dc.exception.IllegalNodeTreeException;
import com.cloud.dc.message.command.CommandMessage;
import com.cloud.dc.message.command.DeleteNode;
import com.cloud.dc.message.command.StartNode;
import com.cloud.dc.message.command.StopNode;
import com.cloud.dc.message.command.UpdateNode;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The master's HTTP service, JSON by Gson:
 * GET /executors, GET /executors/{uid}, GET /tree, PUT /executors/{uid}/nodes/{name} (body: node
 * config), POST /executors/{uid}/nodes/{name}/start and /stop, DELETE /executors/{uid}/nodes/{name}.
 */
public class MasterHttpService implements HttpHandler {

	private final Gson gson = new Gson();

	private final HttpServer server;

	private final Master master;

	public MasterHttpService(MasterHttpServiceConfig config, Master master) throws IOException {
		this.master = master;
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(config.getBindIP(), config.getBindPort()), 0);
		// One context at the root, so handle sees every path.
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			// Example: "/executors" splits to ["", "executors"] (length 2),
			// "/executors/u1/nodes/web" to length 5, and ".../web/start" to length 6. Trailing
			// empty strings are dropped, so "/executors/" also has length 2.
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (method.equals("GET") && path.length == 2 && path[1].equals("executors")) {
				respond(exchange, 200, gson.toJson(master.getSummaries()));
			} else if (method.equals("GET") && path.length == 3 && path[1].equals("executors")) {
				ExecutorDetails details = master.getDetails(path[2]);
				respond(exchange, details != null ? 200 : 404, details != null ? gson.toJson(details) : "");
			} else if (method.equals("GET") && path.length == 2 && path[1].equals("tree")) {
				try {
					respond(exchange, 200, gson.toJson(master.getTree()));
				} catch (IllegalNodeTreeException e) {
					respond(exchange, 409, e.getMessage());
				}
			} else if (path.length >= 5 && path[1].equals("executors") && path[3].equals("nodes")) {
				CommandMessage command = toCommand(exchange, method, path);
				if (command == null) {
					respond(exchange, 404, "");
				} else {
					// 202 only means the command went to the executor's channel; a failure there
					// comes back later as an ExecutorError.
					respond(exchange, master.send(path[2], command) ? 202 : 404, "");
				}
			} else {
				respond(exchange, 404, "");
			}
		} finally {
			// Closing in finally ends the exchange even when respond or the master throws.
			exchange.close();
		}
	}

	private CommandMessage toCommand(HttpExchange exchange, String method, String[] path) throws IOException {
		// handle calls this only when path has at least five parts, so index 4 exists.
		String nodeName = path[4];
		if (path.length == 5 && method.equals("PUT")) {
			String config = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			return new UpdateNode(nodeName, config);
		} else if (path.length == 5 && method.equals("DELETE")) {
			return new DeleteNode(nodeName);
		} else if (path.length == 6 && method.equals("POST") && path[5].equals("start")) {
			return new StartNode(nodeName);
		} else if (path.length == 6 && method.equals("POST") && path[5].equals("stop")) {
			return new StopNode(nodeName);
		}
		// Any other method or suffix; handle turns null into 404.
		return null;
	}

	private void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// The byte length is sent before the body is written.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
