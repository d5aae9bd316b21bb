/*
 * STAND-IN: a plain stand-in for the remote-access dispatcher server, which commands other
 * machines and is not rebuilt here. It keeps just enough to let the agent run against it:
 *
 * Agents connect over TCP and exchange tab-separated lines. The agent sends "hello NAME",
 * "name NAME", "login EMAIL", "logout" and "stop"; the stand-in answers with "link URL" (a link
 * under the address the agent reached it at), echoes name, login and logout, and sends
 * "open IP COUNTRY CITY BROWSER", "key CODE" and "close" for what a viewer does.
 *
 * Viewers use HTTP: GET /ID opens a session with that agent (the viewer's address and
 * User-Agent go to the agent; country and city are not known here and stay empty),
 * GET /ID/key/CODE sends a key code, GET /ID/leave ends the session, and GET / lists the agents
 * as "ID NAME LOGIN VIEWER" lines.
 *
 * Run: java stubs/dispatcher/Dispatcher.java [agentPort [viewerPort]] (default 7000 7001).
 */
package dispatcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Dispatcher {

    private static class Agent {
        final Socket socket;
        String name = "";
        String login = "";
        String viewer;

        Agent(Socket socket) {
            this.socket = socket;
        }

        void send(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private final ServerSocket mAgentServer;
    private final HttpServer mViewerServer;
    private final Map<String, Agent> mAgents = new LinkedHashMap<>();
    private int mNextId = 1;

    public Dispatcher(int agentPort, int viewerPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mAgentServer = new ServerSocket(agentPort, 50, loopback);
        mViewerServer = HttpServer.create(new InetSocketAddress(loopback, viewerPort), 0);
        mViewerServer.createContext("/", this::serveViewer);
        mViewerServer.start();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mAgentServer.accept();
                    new Thread(() -> serveAgent(socket)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        acceptor.start();
    }

    public int getAgentPort() {
        return mAgentServer.getLocalPort();
    }

    public void stop() throws IOException {
        mAgentServer.close();
        mViewerServer.stop(0);
        synchronized (this) {
            for (Agent agent : mAgents.values())
                agent.socket.close();
        }
    }

    private void serveAgent(Socket socket) {
        Agent agent = new Agent(socket);
        String id = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] message = line.split("\t", -1);
                synchronized (this) {
                    switch (message[0]) {
                        case "hello":
                            id = String.valueOf(mNextId++);
                            agent.name = message[1];
                            mAgents.put(id, agent);
                            agent.send("link\thttp://" + socket.getLocalAddress().getHostAddress() + ":"
                                    + mViewerServer.getAddress().getPort() + "/" + id);
                            break;
                        case "name":
                            agent.name = message[1];
                            agent.send("name\t" + agent.name);
                            break;
                        case "login":
                            agent.login = message[1];
                            agent.send("login\t" + agent.login);
                            break;
                        case "logout":
                            agent.login = "";
                            agent.send("logout");
                            break;
                        case "stop":
                            if (agent.viewer != null) {
                                agent.viewer = null;
                                agent.send("close");
                            }
                            break;
                    }
                }
            }
        } catch (IOException closed) {
            // the agent went away
        }
        synchronized (this) {
            if (id != null)
                mAgents.remove(id);
        }
    }

    private synchronized void serveViewer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Agent agent = mAgents.get(path[0]);
        int code = 200;
        StringBuilder answer = new StringBuilder();
        if (path[0].isEmpty()) {
            for (Map.Entry<String, Agent> entry : mAgents.entrySet()) {
                Agent a = entry.getValue();
                answer.append(entry.getKey()).append('\t').append(a.name).append('\t').append(a.login)
                        .append('\t').append(a.viewer != null ? a.viewer : "").append('\n');
            }
        } else if (agent == null) {
            code = 404;
            answer.append("no such agent\n");
        } else if (path.length == 1) {
            if (agent.viewer != null) {
                code = 409;
                answer.append("a session is already open\n");
            } else {
                String browser = exchange.getRequestHeaders().getFirst("User-Agent");
                agent.viewer = exchange.getRemoteAddress().getAddress().getHostAddress();
                agent.send("open\t" + agent.viewer + "\t\t\t" + (browser != null ? browser : ""));
                answer.append("session opened\n");
            }
        } else if (agent.viewer == null) {
            code = 409;
            answer.append("no session is open\n");
        } else if (path[1].equals("key") && path.length == 3 && path[2].matches("[0-9]+")) {
            agent.send("key\t" + Integer.parseInt(path[2]));
            answer.append("key sent\n");
        } else if (path[1].equals("leave")) {
            agent.viewer = null;
            agent.send("close");
            answer.append("session closed\n");
        } else {
            code = 404;
            answer.append("unknown request\n");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int agentPort = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        int viewerPort = args.length > 1 ? Integer.parseInt(args[1]) : 7001;
        new Dispatcher(agentPort, viewerPort);
        System.out.println("dispatcher stand-in: agents on port " + agentPort + ", viewers on port " + viewerPort);
    }
}
