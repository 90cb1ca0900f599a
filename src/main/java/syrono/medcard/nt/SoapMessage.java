/*
 * Sends two SOAP function calls, YScan and YPersonal, to the server named by ReadConfig, each with
 * a Basic Authorization header, and handles their replies in two ways. toYScan serializes its
 * reply to bytes and passes them to Result, which stores the message type and, when it is not
 * "OK", the error details that the getters return. toYpersonal writes its reply to scanusers.xml
 * in the Main.OS() directory, and Scanusers later parses that file into the Users dictionary, so
 * toYpersonal must run first. Both request methods set fail on any exception and close their
 * connection in finally.
 */
package syrono.medcard.nt;

import biz.source_code.base64Coder.Base64Coder;

import syrono.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapMessage {
	/**
	 * Set true when either request method catches an exception; nothing shown resets it, so once
	 * true it stays true for this object.
	 */
	boolean fail = false;
	/**
	 * Static, but each constructor call replaces it, so all instances log through whichever logger
	 * was created last.
	 */
	static Logger _logger;
	String response;
	PrintWriter writer;

	private String ExMsgtext;
	private String ExMsgtype;

	/**
	 * Filled by Result only when ExMsgtype is not "OK"; otherwise they keep earlier values, or
	 * null if none were set.
	 */
	private String Type;
	private String Id;
	private String Number;
	private String Message;

	/**
	 * Maps a display key "First Last - id" to the id; put replaces an entry whose key matches.
	 */
	private Dictionary<String, String> Users;

	public SoapMessage() {
		_logger = new Logger(this.getClass().getName());
		response = "";
		Users = new Hashtable<String, String>();

	}

	/**
	 * Builds one YScan request from the arguments plus User and Pass as parameter items, posts it,
	 * and hands the reply to Result, so the getters reflect this call only if parsing succeeds.
	 */
	public void toYScan(String ImAction, String ImCode, String ImComment,
			String ImEinri, String ImOtype, String User, String Pass) {

		// Removes any earlier temp.xml in the Main.OS() directory before the call; the boolean
		// from delete is ignored.
		File tmp = new File(Main.OS() + "temp.xml");
		tmp.delete();

		SOAPConnection connection = null;
		try {
			SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory
					.newInstance();
			connection = soapConnFactory.createConnection();
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage message = messageFactory.createMessage();
			SOAPPart soapPart = message.getSOAPPart();

			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody body = envelope.getBody();
			SOAPElement YScan = body.addChildElement(envelope.createName(
					"YScan", "urn",
					"urn:sap-com:document:sap:soap:functions:mc-style"));

			YScan.addChildElement("ImAction").addTextNode(ImAction);
			YScan.addChildElement("ImCode").addTextNode(ImCode);
			YScan.addChildElement("ImComment").addTextNode(ImComment);
			YScan.addChildElement("ImEinri").addTextNode(ImEinri);
			YScan.addChildElement("ImOtype").addTextNode(ImOtype);
			SOAPElement param = YScan.addChildElement("ImParams");

			// Only a PASSIVE action carries the ARCHID item, and it comes before the credential
			// items.
			if (ImAction.equals("PASSIVE")) {
				try {
					SOAPElement ARCHID = param.addChildElement("item");
					ARCHID.addChildElement("Nm").addTextNode("ARCHID");
					ARCHID.addChildElement("Val").addTextNode(
							ReadConfig.getARCHID());
				} catch (Exception e) {
					Main.infoBox(
							"Отсутвует ARCHID в конфигурационном файле", "");
				}
			}

			SOAPElement GPARTNR = param.addChildElement("item");
			GPARTNR.addChildElement("Nm").addTextNode("GPARTNR");
			GPARTNR.addChildElement("Val").addTextNode(User);
			SOAPElement GPARTPWD = param.addChildElement("item");
			GPARTPWD.addChildElement("Nm").addTextNode("GPARTPWD");
			GPARTPWD.addChildElement("Val").addTextNode(Pass);

			// saveChanges fixes the message content before it is echoed to standard output, and
			// that echo includes the User and Pass values.
			message.saveChanges();
			System.out.println("\nREQUEST:\n");
			message.writeTo(System.out);
			System.out.println();

			// The Basic header is built from a fixed user:password string and is independent of
			// the User and Pass parameters.
			String authorization = Base64Coder
					.encodeString("scanuser:PASSWORD_PLACEHOLDER");

			MimeHeaders hd = message.getMimeHeaders();
			hd.addHeader("Authorization", "Basic " + authorization);

			// Send SOAP Message to SOAP Server
			String destination = ReadConfig.getServer();

			// Blocks until the server replies; a transport error or SOAP failure ends in the catch
			// below.
			SOAPMessage reply = connection.call(message, destination);

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// This Source is transformed twice: once into bytes for Result and once into a string
			// for the console.
			Source sourceContent = reply.getSOAPPart().getContent();

			// setze alles in InputStream um
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Result result = new StreamResult(os);
			transformer.transform(sourceContent, result);
			// Parses the reply and fills ExMsgtype and possibly the four error fields.
			Result(new ByteArrayInputStream(os.toByteArray()));

			Writer outWriter = new StringWriter();
			StreamResult stringResult = new StreamResult(outWriter);
			transformer.transform(sourceContent, stringResult);
			System.out.println("\nRESPONSE:\n");

			System.out.println(outWriter.toString());

		} catch (Exception e) {
			// Any failure in building, sending or reading is logged and shown in a dialog, and
			// sets fail.
			_logger.log(e.getMessage());
			Main.infoBox(e.getMessage(), "");
			fail = true;

		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SOAPException e) {
				_logger.log(e.getMessage());
			}
		}

	}

	/**
	 * Sends one YPersonal request for ImEinri and saves the raw reply to scanusers.xml for
	 * Scanusers to read.
	 */
	public void toYpersonal(String ImEinri) {
		SOAPConnection connection = null;
		try {
			SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory
					.newInstance();
			connection = soapConnFactory.createConnection();
			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage message = messageFactory.createMessage();
			SOAPPart soapPart = message.getSOAPPart();

			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody body = envelope.getBody();
			SOAPElement YPersonal = body
					.addChildElement(envelope
							.createName("YPersonal",
									"urn",
									"urn:sap-com:document:sap:soap:functions:mc-style"));

			YPersonal.addChildElement("ImEinri").addTextNode(ImEinri);

			message.saveChanges();
			System.out.println("\nREQUEST:\n");
			message.writeTo(System.out);
			System.out.println();

			String authorization = Base64Coder
					.encodeString("scanuser:PASSWORD_PLACEHOLDER");

			MimeHeaders hd = message.getMimeHeaders();
			hd.addHeader("Authorization", "Basic " + authorization);

			// Send SOAP Message to SOAP Server
			String destination = ReadConfig.getServer();

			SOAPMessage reply = connection.call(message, destination);

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			Source sourceContent = reply.getSOAPPart().getContent();

			// Overwrites scanusers.xml each time a reply arrives; on failure the earlier file
			// stays.
			StreamResult result = new StreamResult(new File(Main.OS()
					+ "scanusers.xml"));

			transformer.transform(sourceContent, result);

			Writer outWriter = new StringWriter();
			StreamResult stringResult = new StreamResult(outWriter);
			transformer.transform(sourceContent, stringResult);
			System.out.println("\nRESPONSE:\n");

			System.out.println(outWriter.toString());

		} catch (Exception e) {
			_logger.log(e.getMessage());
			Main.infoBox(e.getMessage(), "");
			fail = true;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SOAPException e) {
				_logger.log(e.getMessage());
			}
		}

	}

	/**
	 * Parses a YScan reply and copies its status fields into this object.
	 */
	public void Result(InputStream response) {

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// SOAP responses carry no DTD; refuse one to block external entities
			dbFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(response);
			doc.getDocumentElement().normalize();

			// The default DocumentBuilderFactory is not namespace aware, so the tag must match
			// with its "n0:" prefix; a reply using another prefix matches nothing and leaves all
			// fields unchanged.
			NodeList nList = doc.getElementsByTagName("n0:YScanResponse");

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					// If ExMsgtype is missing, item(0) is null and the resulting exception is
					// caught below.
					ExMsgtype = eElement.getElementsByTagName("ExMsgtype")
							.item(0).getTextContent();

					// For example, ExMsgtype "E" leads to reading Type, Id, Number and Message
					// from the first element of each name.
					if (!ExMsgtype.equals("OK")) {

						Type = eElement.getElementsByTagName("Type").item(0)
								.getTextContent();
						Id = eElement.getElementsByTagName("Id").item(0)
								.getTextContent();
						Number = eElement.getElementsByTagName("Number")
								.item(0).getTextContent();
						Message = eElement.getElementsByTagName("Message")
								.item(0).getTextContent();
					}

				}
			}
		} catch (Exception e) {
			_logger.log(e.getMessage());
			Main.infoBox(e.getMessage(), "");
		}

	}

	/**
	 * Reads the saved YPersonal reply and adds one entry per person to Users, returning the same
	 * dictionary instance each call.
	 */
	public Dictionary<String, String> Scanusers() {

		try {

			File fXmlFile = new File(Main.OS() + "scanusers.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// the saved response carries no DTD; refuse one to block external entities
			dbFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("n0:YPersonalResponse");

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					// Each child node of the first ExPersList must hold at least four child nodes:
					// position 0 is the id, 1 the first name, 3 the last name, and 2 is skipped.
					for (int i = 0; i < eElement
							.getElementsByTagName("ExPersList").item(0)
							.getChildNodes().getLength(); i++) {
						String id = eElement
								.getElementsByTagName("ExPersList").item(0)
								.getChildNodes().item(i).getChildNodes()
								.item(0).getTextContent();
						String FirstName = eElement
								.getElementsByTagName("ExPersList").item(0)
								.getChildNodes().item(i).getChildNodes()
								.item(1).getTextContent();
						String LastName = eElement
								.getElementsByTagName("ExPersList").item(0)
								.getChildNodes().item(i).getChildNodes()
								.item(3).getTextContent();
						// For example, children "7", "First", any, "Last" produce the key "First
						// Last - 7" mapped to "7".
						Users.put(FirstName + " " + LastName + " - " + id, id);
					}
					// Only the first response element is read.
					break;
				}

			}

		} catch (Exception e) {
			// A failure mid-list leaves the entries added so far in Users, and they are still
			// returned.
			e.printStackTrace();
			Main.infoBox(e.toString(), "");
		}

		// Repeated calls add to the same dictionary; an identical key overwrites its old entry.
		return Users;

	}

	/**
	 * Returns null until Result has seen a reply whose type is not "OK".
	 */
	public String getMessageinExMs() {
		return Message;

	}

	public String getNumberinExMs() {

		return Number;

	}

	public String getIdinExMs() {
		return Id;

	}

	public String getTypeinExMs() {
		return Type;

	}

	public String getExMsgtype() {
		return ExMsgtype;

	}

	/**
	 * True after any failed toYScan or toYpersonal call on this object.
	 */
	public boolean getfail() {
		return fail;
	}

	public String getResponse() {
		return response;
	}

}
