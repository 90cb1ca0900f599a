// Stand-in for the SAP system (a host program that can't be had here), for trying and testing
// medcard-nt: a small SOAP-over-HTTP server on 127.0.0.1 that answers YScan and YPersonal from what
// the client sends, with the persons and passwords of stubs/persons.txt.
// Run from the project's folder: java stubs/SapServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SapServer {

    static final String NS = "urn:sap-com:document:sap:soap:functions:mc-style";
    // ImEinri, id, first name, middle name, last name, password
    static final List<String[]> persons = new ArrayList<>();
    static String lastScan = "";

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs", "persons.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                persons.add(line.split(";"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SapServer::handle);
        server.start();
        System.out.println("SapServer on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String call = ((Element) doc.getElementsByTagNameNS("*", "Body").item(0)).getElementsByTagNameNS(NS, "*").item(0).getLocalName();
            if (call.equals("YPersonal")) {
                body = personal(text(doc, "ImEinri"));
            } else if (call.equals("YScan")) {
                body = scan(doc);
            } else {
                throw new IllegalArgumentException("Unknown call " + call);
            }
        } catch (Exception e) {
            System.out.println("Refused: " + e);
            status = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            out.write(reply);
        } catch (Exception e) {
            System.out.println("Reply failed: " + e);
        }
    }

    static String personal(String einri) {
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String[] p : persons) {
            if (p[0].equals(einri)) {
                list.append("<item><Pernr>").append(escape(p[1])).append("</Pernr><Vorna>").append(escape(p[2]))
                        .append("</Vorna><Midnm>").append(escape(p[3])).append("</Midnm><Nachn>").append(escape(p[4]))
                        .append("</Nachn></item>");
                count++;
            }
        }
        System.out.println("YPersonal ImEinri=" + einri + " -> " + count + " persons");
        return "<n0:YPersonalResponse xmlns:n0=\"" + NS + "\"><ExPersList>" + list + "</ExPersList></n0:YPersonalResponse>";
    }

    static String scan(Document doc) {
        Map<String, String> params = new LinkedHashMap<>();
        NodeList items = doc.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            params.put(text(item, "Nm"), text(item, "Val"));
        }
        String action = text(doc, "ImAction");
        String code = text(doc, "ImCode");
        String type = "OK";
        String number = "000";
        String message = "Операция выполнена";
        boolean known = false;
        for (String[] p : persons) {
            known |= p[1].equals(params.get("GPARTNR")) && p[5].equals(params.get("GPARTPWD"));
        }
        if (!known) {
            type = "E";
            number = "001";
            message = "Неверный пользователь или пароль";
        } else if (action.equals("PASSIVE") && !params.containsKey("ARCHID")) {
            type = "E";
            number = "002";
            message = "Не указан архив (ARCHID)";
        } else if (lastScan.equals(action + " " + code)) {
            type = "W";
            number = "003";
            message = "Карта " + code + " уже обработана (" + action + ")";
        } else {
            lastScan = action + " " + code;
        }
        params.remove("GPARTPWD");
        System.out.println("YScan ImAction=" + action + " ImCode=" + code + " ImComment=" + text(doc, "ImComment") + " ImEinri="
                + text(doc, "ImEinri") + " ImOtype=" + text(doc, "ImOtype") + " ImParams=" + params + " -> " + type);
        return "<n0:YScanResponse xmlns:n0=\"" + NS + "\"><ExMsgtext>" + escape(message) + "</ExMsgtext><ExMsgtype>" + type
                + "</ExMsgtype><ExReturn><Type>" + type + "</Type><Id>YMEDCARD</Id><Number>" + number + "</Number><Message>"
                + escape(message) + "</Message></ExReturn></n0:YScanResponse>";
    }

    static String text(Document doc, String name) {
        return text(doc.getDocumentElement(), name);
    }

    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
