/*
 * The constructor scans ./res/MX915/emv and its subfolders and adds one DinamixEmvConfiguration
 * per file whose name contains "xml". For each file, parseEmvData walks the XML by child positions
 * and builds one EmvCardConfiguration per element under the tag data node, then stores the list in
 * cardListTemp. A 0x9F33 value from a separate terminal-capabilities section fills in for cards
 * without their own. SAX, parser and I/O errors are printed, and that file's configuration is
 * still added to the list.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadEmvConfiguration {
	/**
	 * Filled by the constructor; the folder path is relative to the process working directory.
	 */
	public List<DinamixEmvConfiguration> dinamixEmvConfigurationsList = new ArrayList<>();
	
	
	public LoadEmvConfiguration() {
		final File folder = new File("./res/MX915/emv");
        listFilesForFolder(folder);
	}
	
	public void listFilesForFolder(final File folder) {
		
		// A missing folder, or one that is no directory, holds no configurations.
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (final File fileEntry : files) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				// The match ignores case and can be anywhere in the name; the last four characters
				// are then removed, so "visa.xml" becomes "visa".
				if(fileEntry.getName().toLowerCase().contains("xml")) {
					DinamixEmvConfiguration dinamixEmvConfiguration =  new DinamixEmvConfiguration();
					dinamixEmvConfiguration.setName(fileEntry.getName().substring(0, fileEntry.getName().length() - 4));
					dinamixEmvConfiguration.setClassName(fileEntry.getName().substring(0, fileEntry.getName().length() - 4));
					parseEmvData(fileEntry, dinamixEmvConfiguration);
					this.dinamixEmvConfigurationsList.add(dinamixEmvConfiguration);
				}
				}
		}
	}
	
	private void parseEmvData(File emvConfigurationFile, DinamixEmvConfiguration dinamixEmvConfiguration) {

		DocumentBuilderFactory dbFactory 
		 = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		String globalTerminalCapabilities = "";
		
		try {
			// no external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(emvConfigurationFile);
			doc.getDocumentElement().normalize();

			// Tag data
			NodeList nodeList = doc.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).getChildNodes();
			
			// Terminal capabilities
			NodeList nodeListTerminalCapabilities = doc.getDocumentElement().getChildNodes().item(1).getChildNodes().item(9).getChildNodes().item(3).getChildNodes();
			for (int i = 0; i < nodeListTerminalCapabilities.getLength(); i++) {
				Node node = nodeListTerminalCapabilities.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String tagName = element.getAttribute("tag");
					// The value is the trimmed text of the element's first child node.
					String tagValue = nodeListTerminalCapabilities.item(i).getChildNodes().item(0).getNodeValue().trim();

					// Only 0x9F33 is kept from this section; if it appears more than once, the
					// last occurrence wins.
					switch (tagName) {
					case "0x9F33":
						globalTerminalCapabilities = tagValue;
						break;
					default:
						break;
					}
				}
				
			}
			
			ArrayList<EmvCardConfiguration> cardList =  new ArrayList<>();
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NodeList configurationList = nodeList.item(i).getChildNodes();
					EmvCardConfiguration emvCardConfiguration = new EmvCardConfiguration();

					// Each card starts with new default DDOL and TDOL lists, zero percentages,
					// threshold and floor limit, and partial matching on; tags in the file
					// override only the fields they name.
					ArrayList<Long> defaultDdol = new ArrayList<>();
					defaultDdol.add((long) 0x9F37);

					ArrayList<Long> defaultTdol = new ArrayList<>();
					defaultTdol.add((long) 0x9F02);
					defaultTdol.add((long) 0x9F03);
					defaultTdol.add((long) 0x5F2A);
					defaultTdol.add((long) 0x9A);
					defaultTdol.add((long) 0x9C);
					defaultTdol.add((long) 0x95);
					defaultTdol.add((long) 0x9F34);
					defaultTdol.add((long) 0x9F37);

					emvCardConfiguration.setDefaultDdol(defaultDdol);
					emvCardConfiguration.setDefaultTdol(defaultTdol);
					emvCardConfiguration.setTargetPercentage(0);
					emvCardConfiguration.setMaxTargetPercentage(0);
					emvCardConfiguration.setThreshold(0L);
					emvCardConfiguration.setFloorLimit(0L);
					emvCardConfiguration.setPartialMatchEnabled(true);
					
					for (int j = 0; j < configurationList.getLength(); j++) {

						Node nodeTemp = configurationList.item(j);
						if (nodeTemp.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) nodeTemp;
							String tagName = element.getAttribute("tag");
							
							String tagValue = configurationList.item(j).getChildNodes().item(0).getNodeValue().trim();

							switch (tagName) {
							case "0x9F06":
								// Spaces are removed and the first two characters dropped; for
								// example, "ab cd ef" becomes "cdef".
								emvCardConfiguration.setApplicationId(tagValue.replaceAll(" ", "").substring(2, tagValue.replaceAll(" ", "").length()));
								break;
							case "0x9FFF00":
								// Each space-separated hex pair becomes one character; for
								// example, "41 42" becomes "AB".
								String[] charts = tagValue.split(" ");

								byte bytes[] = new byte[charts.length];
								int index = 0;

								StringBuilder output = new StringBuilder();
								for (String c : charts) {
									output.append((char) Integer.parseInt(c, 16));
								}

								emvCardConfiguration.setApplicationLabel(output.toString());
								break;
							case "0x9F8128":
								// The value is parsed as hex after removing spaces; for example,
								// "12 34" gives 0x1234, which is 4660.
								emvCardConfiguration.setTacDefault(Long.parseLong(tagValue.replaceAll(" ", ""), 16));
								break;
							case "0x9F8129":
								emvCardConfiguration.setTacDenial(Long.parseLong(tagValue.replaceAll(" ", ""), 16));
								break;
							case "0x9F812A":
								emvCardConfiguration.setTacOnline(Long.parseLong(tagValue.replaceAll(" ", ""), 16));
								break;
							case "0x9F09":
								// The long is cast to int, which keeps its low 32 bits.
								emvCardConfiguration.setVersion((int) Long.parseLong(tagValue.replaceAll(" ", ""), 16));
								break;
							case "0x9F33":
								emvCardConfiguration.setTerminalCapabilities((int) Long.parseLong(tagValue.replaceAll(" ", ""), 16));
								break;
							default:
								break;
							}
						}
					}
					
					// A card whose own value is 0 or absent takes the value read from the terminal
					// capabilities section, when the file has one.
					if(emvCardConfiguration.getTerminalCapabilities() == 0 && !globalTerminalCapabilities.isEmpty()) {
						emvCardConfiguration.setTerminalCapabilities((int) Long.parseLong(globalTerminalCapabilities.replaceAll(" ", ""), 16));
					}
					
					cardList.add(emvCardConfiguration);
					
				}
			}
			
			// Reached only when parsing succeeds; after a caught exception, cardListTemp keeps its
			// earlier value.
			dinamixEmvConfiguration.cardListTemp = cardList;

		} catch (SAXException | ParserConfigurationException | IOException e1) {
			e1.printStackTrace();
		}

	}
	

}
