package com.dalvefen.plugin.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * This class is used to convert procedure libraries to work with another engine.  The only supported conversion is MO-G to MOPAC2012.
 *
 **/
public class ProcedureMaker {
	// Directory of the source procedures
	private static final File PROC_SOURCE_DIR = new File("data/ProcedureLibrary/Procedures");
	// Source procedure indices
	private static final File PROC_WSINDEX_SOURCE = new File("data/ProcedureData/Indices/global/WSIndex.xml");
	/**
	 * The PL index is processed second by main, after the WS index.
	 */
	private static final File PROC_PLINDEX_SOURCE = new File("data/ProcedureData/Indices/global/PLIndex.xml");
	// Target directory for the converted procedures
	private static final File PROC_TARGET_DIR = new File("plugins/MOPAC2007/Procedures");
	// Target indices
	private static final File PROC_WSINDEX_TARGET = new File(PROC_TARGET_DIR, "WS_MOPAC2007.xml");
	/**
	 * Both target indices are written inside PROC_TARGET_DIR, next to the converted procedure
	 * directories.
	 */
	private static final File PROC_PLINDEX_TARGET = new File(PROC_TARGET_DIR, "PL_MOPAC2007.xml");

	// Name of the source and the target engine
	private static final String SOURCE_ENGINE_NAME = "MO-G"; 
	private static final String TARGET_ENGINE_NAME = "MOPAC2012";
	// procedures whose IDs contain any of these are dropped
	private static final String[] UNWANTED_PROCEDURES = new String[] {"PDDGPM3", "MOZYME"};
	private static final String[] WS_UNWANTED_PROPERTIES = new String[] {"UV-visible transitions"};
	private static final String[] PL_UNWANTED_PROPERTIES = new String[] {"conformation minimum energy", "dipole moment", "dipole vector X", "dipole vector Y", "dipole vector Z", "electron affinity", "energy dielectric", "energy total", "ionization potential", "lambda max visible", "lambda max UV-visible", "lambda max far-UV-visible", "solvent accessible surf area", "polarizability"};
	
	
	// these are the categories that will be used for our reading.  We don't need the other stuff.
	private static final Set<String> WANTED_CATEGORIES = new HashSet<String>();
	// this will be used to determine which, if any, replacements need to be made in the ID/name.  
	private static final Map<Pattern, String> REPLACEMENTS = new HashMap<Pattern, String>();
	// this will help convert the other way around, since our replacements need to be reverse made (i.e. we expect MO-G to use PM5 instead of PM6, 
	// and PDDGMNDO instead of RM1) 
	private static final Map<String, String> REVERSE_REPLACEMENTS = new HashMap<String,String>();
	
	/**
	 * The maps are static but filled here, so each new instance puts the same entries again; the
	 * pattern keys are new objects each time, so a second instance adds duplicate REPLACEMENTS
	 * entries.
	 */
	public ProcedureMaker() {
		WANTED_CATEGORIES.add("ChemicalSample");
		WANTED_CATEGORIES.add("vibrational_level");
		
		REPLACEMENTS.put(Pattern.compile("PM5"), "PM6");
		REPLACEMENTS.put(Pattern.compile("PDDG/?MNDO"), "RM1");
		
		REVERSE_REPLACEMENTS.put("PM6", "PM5");
		REVERSE_REPLACEMENTS.put("RM1", "PDDGMNDO");
	}

	/**
	 * Creates a reader that does not resolve external entities.
	 */
	private static SAXReader createReader() throws DocumentException {
		// External entities are turned off so reading an index or procedure file never fetches
		// outside content.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader;
	}
	
	/**
	 * This reads the index, strips the categories, properties and procedures that are not wanted for the target engine,
	 * and applies the replacements to the IDs, names and descriptions of the remaining procedures.
	 * 
	 * main calls this twice, first with the ws index, then with the pl index.
	 * @param index the procedure index to read the file from.
	 * @param unwantedProperties a set of properties which should not be included in the generation.  This makes it possible to have new procedures 
	 * 						for certain propertes without having them for others.  These will be removed from the index for the target engine. 
	 * @return Document the new index.
	 */
	public Document readAndStripIndex(File index, String[] unwantedProperties) throws DocumentException, IOException {
		SAXReader reader = createReader();
		Document document = reader.read(index);
		
		List<Element> categories = document.getRootElement().elements("category");
		ListIterator<Element> it = categories.listIterator();
		
		//first, remove everything but the relevant categories.
		while (it.hasNext()) {
			Element category = it.next();
			// Every category must carry an id attribute; a missing one throws a
			// NullPointerException.
			String categoryID = category.attribute("id").getValue();
			if(!WANTED_CATEGORIES.contains(categoryID)) {
				// Removing through the list iterator also detaches the element from the document,
				// since dom4j returns a live list.
				it.remove();
			}
			else {
				
				List<Element> properties = category.elements("property");
				ListIterator<Element> pit = properties.listIterator();
				outer:
				while(pit.hasNext()) {
					Element property = pit.next();
					// Look for the unwanted property in the current property.
					String propName = property.attribute("name").getValue();
					for(String unwantedProperty: unwantedProperties ) {
						if(propName.equals(unwantedProperty)) {
							pit.remove();
							continue outer;
						}
					}
					
					// then look for procedures within the property
					List<Element> procedures = property.elements("procedure");
					ListIterator<Element> prit = procedures.listIterator();
					inner:
					while (prit.hasNext()) {
						Element procedure = prit.next();
						// If it isn't licensed to be an engine that we want, then we don't care about it.
						Attribute licencedProductsAttr = procedure.attribute("licensedProducts");

						// Procedures with no licensedProducts attribute cannot belong to the
						// source engine and are dropped.
						if(licencedProductsAttr == null) { 
							prit.remove();
							continue;
						}
						
						String requiredEngines = licencedProductsAttr.getValue();
						// A substring test, so "MO-G" anywhere in the product list keeps the
						// procedure.
						if(requiredEngines.indexOf(SOURCE_ENGINE_NAME) < 0) {
							prit.remove();
							continue;
						}
						
						// this removes procedures whose ID contains an entry of the unwanted procedures list
						String procID = procedure.attribute("id").getValue();
						
						for (String unwantedProcedure : UNWANTED_PROCEDURES) {
							if(procID.indexOf(unwantedProcedure) > -1) {
								prit.remove();
								continue inner;
							}
						}
						
						// this replaces procedure names via the replacements list.  It replaces the id, the name and the description to the most 
						// up to date name.
						Matcher m;
						// Every pattern is applied in turn, so an ID holding both PM5 and PDDGMNDO
						// gets both replaced; e.g. "PM5_x" becomes "PM6_x".
						for(Pattern pattern: REPLACEMENTS.keySet()) {
							m = pattern.matcher(procedure.attribute("id").getValue());
							if(m.find()) {
								procedure.attribute("id").setValue(m.replaceAll(REPLACEMENTS.get(pattern)));
							}							
							m = pattern.matcher(procedure.attribute("name").getValue());
							if(m.find()) {
								procedure.attribute("name").setValue(m.replaceAll(REPLACEMENTS.get(pattern)));
							}

							
							// Each remaining procedure must have a description element, otherwise
							// getText throws.
							Element description = procedure.element("description");
							m = pattern.matcher(description.getText());
							if(m.find()) {
								description.setText(m.replaceAll(REPLACEMENTS.get(pattern)));
							}
						}
					}
					// a property left without procedures is removed, so no dangling property remains in the index.
					if(procedures.size() == 0) {
						pit.remove();
					}
				}
				
				// if we're left without any properties that we haven't removed, remove ourselves as well.
				if(properties.size() == 0) {
					it.remove();
				}
			}
			
		}
		return document;
		
	}
	
	/**
	 * This does for the rest of the file what the "replacements" section of read does for the index: replace any matching instance of MO-G with MOPAC2012,
	 * but otherwise don't change anything.  
	 * @param document The doc to change.
	 */
	public void renameContent(Document document) {
		// Fix up each of the procedures.
		List<Element> procedures = document.selectNodes("//procedure");
		Iterator<Element> iter = procedures.iterator();
		while(iter.hasNext()) {
			Element procedure = iter.next();
			Attribute licencedProductsAttr = procedure.attribute("licensedProducts");
			// Procedures without licensedProducts keep their ID and name too, since the renaming
			// below is skipped.
			if(licencedProductsAttr == null) { // procedures without licensed products are left unchanged
				continue;
			}
			String requiredEngines = licencedProductsAttr.getValue();
			if(requiredEngines.indexOf(SOURCE_ENGINE_NAME) > -1) {
				// String.replace swaps every occurrence, e.g. "MO-G,X" becomes "MOPAC2012,X".
				requiredEngines = requiredEngines.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
				licencedProductsAttr.setValue(requiredEngines);
			}
			Attribute idAttr = procedure.attribute("id");
			String id = idAttr.getValue();
			if(id.indexOf(SOURCE_ENGINE_NAME) > -1) {
				id = id.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
				idAttr.setValue(id);
			}

			Attribute nameAttr = procedure.attribute("name");
			String name = nameAttr.getValue();
			if(name.indexOf(SOURCE_ENGINE_NAME) > -1) {
				name = name.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
				nameAttr.setValue(name);
			}
		
		}
	
		// replace the engine name in all descriptions
		List<Element> descriptions = document.selectNodes("//description");
		iter = descriptions.iterator();
		while(iter.hasNext()) {
			Element description = iter.next();
			String descrText = description.getText();
			if(descrText.indexOf(SOURCE_ENGINE_NAME) > -1) {
				descrText = descrText.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
				description.setText(descrText);
			}
		}

		
	}
	
	/**
	 * This function copies the procedure files.
	 * @param document The index document that we use to take information from.
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void copyFiles(Document document) throws IOException, DocumentException {
		// Collect all procedure id attributes in the document, then work through each one by one.
		// This should occur before we start renaming the procedures, otherwise
		// there will be no referred-to property files to match up to the database.
		List<Attribute> attributes = document.selectNodes("//category/property/procedure/@id");
		Iterator<Attribute>  iter = attributes.iterator();
		while(iter.hasNext()) {
			// read each
			Attribute attribute = iter.next();
			// note that the id attribute will not have changed yet. use this as the basis to find the procedure data. 
			String procID = attribute.getValue();
			File srcDir = new File(PROC_SOURCE_DIR, procID);
			boolean externalSource = false;

			// A renamed ID such as one containing "PM6" has no source directory of its own; the
			// reverse map restores the source name, e.g. "PM6" back to "PM5", and marks the copy
			// as external so file names and contents are renamed forward again.
			if(!srcDir.exists()) {
				for(String method: REVERSE_REPLACEMENTS.keySet()) {
					if(procID.indexOf(method) > -1) {
						String srcID = srcDir.getName().replace(method, REVERSE_REPLACEMENTS.get(method));
						srcDir = new File(PROC_SOURCE_DIR, srcID);
						externalSource = true;
					}
				}
			}
			String newid = procID.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
			File destDir = new File(PROC_TARGET_DIR, newid);

			//create the directory for the destination files, then loop through the source directory.
			destDir.mkdir();
			// listFiles returns null when srcDir is missing even after the reverse lookup, which
			// throws here.
			for(File srcFile: srcDir.listFiles()) {
				if(srcFile.isDirectory()) { //skip over directories
					continue;
				}
				// get the destination file.
				String destName = srcFile.getName();
				destName = destName.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
				if(externalSource) {
					// Need to check replacements as well to make changes to the names.  These are the same as mapped in REPLACEMENTS map in the read method.
					for(Pattern pattern: REPLACEMENTS.keySet()) {
						Matcher m = pattern.matcher(destName);
						if(m.find()) {
							destName = m.replaceAll(REPLACEMENTS.get(pattern));
						}
					}
				}
				File destFile = new File(destDir, destName);
				
				// XML files are rewritten with renamed content; every other file is copied byte
				// for byte.
				if(srcFile.getName().toLowerCase().endsWith(".xml")) {
					copyProcedureFile(srcFile, destFile, externalSource);
				}
				else {
					FileUtils.copyFile(srcFile, destFile);	
				}
				
			}

		}
	}
	
	/**
	 * This is used to rename xml procedure files by altering the appropriate mentions in their text (if they have any).
	 * @param srcFile The source file
	 * @param destFile
	 * @param externalSource
	 * @throws DocumentException
	 * @throws IOException
	 */
	private void copyProcedureFile(File srcFile, File destFile, boolean externalSource) throws DocumentException, IOException {
		SAXReader reader = createReader();
		Document document = reader.read(srcFile);
		// rename every id attribute in the file
		String xPath = "//@id"; 
		List<Attribute> attributes = document.selectNodes(xPath);
		Iterator<Attribute> iter;
		iter= attributes.iterator();
		while(iter.hasNext()) {
			Attribute id = iter.next();
			String idText = id.getValue();
			idText = idText.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);

			if(externalSource) { // apply the replacements as done for the index
				for(Pattern pattern: REPLACEMENTS.keySet()) {
					Matcher m = pattern.matcher(idText);
					if(m.find()) {
						idText = m.replaceAll(REPLACEMENTS.get(pattern));
					}
				}
			}

			id.setValue(idText);
		}

		// this covers the rest of the MO-G/MOPAC2012 replacements in strings.
		xPath = "//application | //settingsFile";
		List<Element> elements = document.selectNodes(xPath);
		Iterator<Element> elementIter = elements.iterator();
		while(elementIter.hasNext()) {
			Element element = elementIter.next();
			String text = element.getText();
			// The replace is skipped when the name is absent, but setText below still rewrites the
			// element text unchanged.
			if(text.indexOf(SOURCE_ENGINE_NAME) > -1 ){
				text = text.replace(SOURCE_ENGINE_NAME, TARGET_ENGINE_NAME);
			}
			if(externalSource) {
				for(Pattern pattern: REPLACEMENTS.keySet()) {
					Matcher m = pattern.matcher(text);
					if(m.find()) {
						text = m.replaceAll(REPLACEMENTS.get(pattern));
					}
				}
			}
			element.setText(text);
		}
		
		// dump the xml
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The writer is closed only on success; an exception while writing leaves the file handle
		// open.
		XMLWriter writer = new XMLWriter(new FileWriter(destFile), format);
		writer.write(document);
		writer.close();
	}

	/**
	 * This dumps the new index xml, which must be done after everything else has been performed.
	 * @param document The new index xml document to be dumped.
	 * @param dest The destination to be dumped to.
	 */
	public void dumpNewIndex(Document document, File dest) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint(); 
		XMLWriter writer = new XMLWriter(new FileWriter(dest), format);
		writer.write(document);
		writer.close();
	}
	
	/**
	 * Main method.  Just here so we can run this as a one shot deal pretty much.
	 * @param argv
	 */
	public static void main(String [ ] argv) throws DocumentException, IOException{
		ProcedureMaker  convertor = new ProcedureMaker();
		// WS index
		Document d = convertor.readAndStripIndex(PROC_WSINDEX_SOURCE, WS_UNWANTED_PROPERTIES);
		// Files are copied before renaming so the IDs still point at the source procedure
		// directories.
		convertor.copyFiles(d);
		convertor.renameContent(d);
		convertor.dumpNewIndex(d, PROC_WSINDEX_TARGET);
		// PL index
		d = convertor.readAndStripIndex(PROC_PLINDEX_SOURCE, PL_UNWANTED_PROPERTIES);
		convertor.copyFiles(d);
		convertor.renameContent(d);
		convertor.dumpNewIndex(d, PROC_PLINDEX_TARGET);
	}
	
	
}
