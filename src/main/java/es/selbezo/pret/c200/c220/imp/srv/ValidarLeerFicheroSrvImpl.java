/*
 * Validates withholding XML files against classpath XSD schemas, counts their withholders and
 * withheld persons, and writes output and error XML documents through writers held in a
 * PerceptorBean. All run state lives in that bean: error flags and counts, the temp output and
 * error files, the reader and writer objects, and the counts. The SAX error handler installed by
 * crearValidadorXML is what records schema errors, so each validation's result is read back from
 * the bean flags, not from validate itself. Callers reset the bean with inicializaValidador,
 * validate, then stream output or error content through the empieza/termina methods. Finally they
 * pick the result file with salidaXML.
 */
package es.selbezo.pret.c200.c220.imp.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.c220.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.c220.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.c220.util.EscribirFicheroError;
import es.selbezo.pret.c200.c220.util.EscribirFicheroSalida;
import es.selbezo.pret.c200.c220.util.LeeRetenedor;
import es.selbezo.pret.c200.c220.util.LeeRetenido;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.Sello;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Stateless apart from the logger lookup; every method reads and mutates the PerceptorBean it is
 * given, so one bean must not be shared by concurrent runs.
 */
public class ValidarLeerFicheroSrvImpl implements ValidarLeerFicheroSrv {

	private static final long serialVersionUID = 1L;
	/**
	 * Namespace URI passed to SchemaFactory.newInstance to obtain a W3C XML Schema factory.
	 */
	final public static String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Looks up the logger named after PerceptorBeanImpl, so messages from this class appear under
	 * that name.
	 */
	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	/**
	 * Creates fresh temp files with prefix "r220" and the given suffixes, then deletes them, so
	 * the bean holds the two paths while the files start absent. It also installs the handler that
	 * turns schema errors into bean state.
	 */
	private void crearValidadorXML(final String salida, final String errores, final PerceptorBean per, Validator validator) {

		try {
			per.setFicheroSalida(File.createTempFile("r220", salida));
			per.setFicheroError(File.createTempFile("r220", errores));
		} catch (IOException e) {
			// On failure the bean keeps whatever file references it already had, and the exists
			// checks below run on those.
			getLog().severe(e.getMessage());
		}
		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}
		if (per.getFicheroError().exists()) {
			per.getFicheroError().delete();
		}
		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void fatalError(SAXParseException arg0) throws SAXException {
				// While the output schema is being checked, a "cvc-elt.1" message only raises the
				// flag and adds no entry or count. Any other error opens the error writer if
				// needed, writes the error and increments the error count.
				if (per.isComprobandoSalida() && arg0.getMessage().startsWith("cvc-elt.1")) {
					// al comprobar salidas, cvc-elt.1 solo se marca, sin escribirlo en el fichero de error
					per.setErrorImportacion(true);
				} else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(arg0);
					per.setErrorImportacion(true);
					int erroresNuevos = per.getErroresImportacion() + 1;
					per.setErroresImportacion(erroresNuevos);
					// Ends the output document writer if one is still open, since the run now has
					// a schema error.
					terminaFicheroStax(per);
				}

			}

			@Override
			public void error(SAXParseException arg0) throws SAXException {
				if (per.isComprobandoSalida() && arg0.getMessage().startsWith("cvc-elt.1")) {
					// al comprobar salidas, cvc-elt.1 solo se marca, sin escribirlo en el fichero de error
					per.setErrorImportacion(true);
				} else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(arg0);
					per.setErrorImportacion(true);
					int erroresNuevos = per.getErroresImportacion() + 1;
					per.setErroresImportacion(erroresNuevos);
					terminaFicheroStax(per);
				}
			}

			// Warnings are ignored and never affect the outcome.
			@Override
			public void warning(SAXParseException arg0) throws SAXException {

			}
		});

	}

	/**
	 * Creates the error writer lazily and starts its document on the bean's error file, so calling
	 * it repeatedly keeps a single writer and a single document start.
	 */
	private void crearStaxError(final PerceptorBean per) {
		if (per.getStaxE() == null) {
			per.setStaxE(new EscribirFicheroError());
			per.getStaxE().startDocument(per.getFicheroError());
		}
	}

	/**
	 * Ends the output writer only if it exists and is not already finished, then drops it so a
	 * later call is a no-op.
	 */
	public void terminaFicheroStax(PerceptorBean per) {
		if ((per.getStax() != null) && (!per.getStax().isTerminado())) {
			per.getStax().endDocument();
			per.setStax(null);
		}
	}

	/**
	 * Same guard as terminaFicheroStax, applied to the error writer.
	 */
	public void terminaFicheroStaxError(PerceptorBean per) {
		if ((per.getStaxE() != null) && (!per.getStaxE().isTerminado())) {
			per.getStaxE().endDocument();
			per.setStaxE(null);
		}
	}

	@Override
	public boolean validaXmlSalidaStax(String ficheroXMLEntrada, PerceptorBean per) throws SAXException {

		SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

		// Empty access lists stop the factory from fetching external schemas or DTDs. The Xerces
		// feature makes any DOCTYPE declaration a fatal error.
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		// Output-side schema (name ending in S); the input-side methods load the variant ending in
		// E.
		URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2022S.xsd");

		Schema schema = sf.newSchema(resource);

		// Clears the error flag and count before validating, so errors from an earlier run cannot
		// fail this one.
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);
		Validator validator = schema.newValidator();

		crearValidadorXML("SRET2022.xml", "ERR2022.xml", per, validator);

		return xmlCorrectoSalidaStax(per, validator);
	}

	@Override
	public boolean validaXmlEntradaStax(String ficheroXMLEntrada, PerceptorBean per) throws SAXException {

		SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2022E.xsd");

		Schema schema = sf.newSchema(resource);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		// The error count is checked before it is reset. If a previous validation on this bean
		// left errors, the error writer is closed and false is returned without validating again.
		if (per.getErroresImportacion() > 0) {
			terminaFicheroStaxError(per);
			return false;
		} else {
			per.setComprobandoSalida(false);
			per.setErrorImportacion(false);
			per.setErroresImportacion(0);
			Validator validator = schema.newValidator();
			crearValidadorXML("SRET2022.xml", "ERR2022.xml", per, validator);
			return xmlCorrectoEntradaStax(false, per, validator);
		}

	}

	@Override
	public void validaXmlEntradaParaCalculos(String ficheroXMLEntrada, PerceptorBean per) {

		try {

			SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2022E.xsd");

			Schema schema = sf.newSchema(resource);

			// Counts are zeroed first, so they stay zero if validation or reading fails.
			per.setNumRetenidos(0);
			per.setNuneroRetenedorese(0);
			per.setNombreFicheroEntrada(ficheroXMLEntrada);

			StringBuilder fileNameSalida = new StringBuilder("SRET2022-");
			StringBuilder fileNameErr = new StringBuilder("ERR2022-");

			// Output and error names get a timestamp in the form SRET2022-yyyyMMdd-HHmmss.xml, so
			// repeated runs produce distinct suffixes.
			SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String date = formatFileName.format(new Date());
			fileNameSalida.append(date);
			fileNameErr.append(date);

			fileNameSalida.append(".xml");
			fileNameErr.append(".xml");

			Validator validator = schema.newValidator();

			crearValidadorXML(fileNameSalida.toString(), fileNameErr.toString(), per, validator);

			fileNameSalida = null;
			fileNameErr = null;

			// Passes true for calculo, unlike validaXmlEntradaStax.
			boolean esCorrecto = xmlCorrectoEntradaStax(true, per, validator);

			if (esCorrecto) {
				FileInputStream fisReto = null;
				FileInputStream fisReti = null;

				try {
					// First pass: a retenedor reader reads index 0, and the size of the returned
					// list is taken as the number of withholders.
					fisReto = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenedor(fisReto, per, false, false, true);
					int numR = leeRetenedor(0, per).size();
					per.setNuneroRetenedorese(numR);
					int[] miCuantosRetenidos = new int[numR];

					fisReto.close();
					fisReto = null;
					cerrarReaderRetenedor(per);

					int totalRetenidos = 0;

					// Second pass on a new stream and reader: for each withholder i, the list size
					// from leeRetenido(i, 0) is its count. For example, two withholders with 3 and
					// 5 withheld give cuantosRetenidos [3, 5] and numRetenidos 8.
					fisReti = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenido(fisReti, per, false, false, true);
					int numReti = 0;
					for (int i = 0; i < numR; i++) {
						numReti = leeRetenido(i, 0, per).size();
						totalRetenidos = totalRetenidos + numReti;
						miCuantosRetenidos[i] = numReti;

					}
					per.setCuantosRetenidos(miCuantosRetenidos);
					per.setNumRetenidos(totalRetenidos);

					fisReti.close();
					fisReti = null;
					cerrarReaderRetenido(per);

				} catch (FileNotFoundException e) {
					getLog().severe(e.getMessage());

				}

			}

			// A read error flagged during the passes zeroes both totals, but cuantosRetenidos
			// keeps what was stored.
			if (per.isTenemosError()) {
				per.setNumRetenidos(0);
				per.setNuneroRetenedorese(0);
			}
		} catch (Exception e) {
			getLog().severe(e.getMessage());

		}

	}

	@Override
	public void cerrarReaderRetenedor(PerceptorBean per) {
		// Closes and drops the reader so the next prepararReaderRetenedor builds a new one.
		if (per.getStaxReto() != null) {
			per.getStaxReto().cerrarReader();
			per.setStaxReto(null);
		}
	}

	@Override
	public void cerrarReaderRetenido(PerceptorBean per) {
		if (per.getStaxReti() != null) {
			per.getStaxReti().cerrarReader();
			per.setStaxReti(null);
		}
	}

	@Override
	public List<String> leeRetenido(int indiceRetenedor, int indiceRetenido, PerceptorBean per) {
		try {
			per.getStaxReti().readXml(indiceRetenedor, indiceRetenido);

			if (per.getStaxReti().getLista() == null) {
				return null;
			} else {
				return per.getStaxReti().getLista();
			}
		} catch (XMLStreamException e) {
			crearStaxError(per);

			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}

	@Override
	public List<String> leeRetenedor(int indiceRetenedor, PerceptorBean per) {
		try {
			per.getStaxReto().readXml(indiceRetenedor);

			if (per.getStaxReto().getLista() == null) {
				return null;
			} else {
				return per.getStaxReto().getLista();
			}
		} catch (XMLStreamException e) {
			crearStaxError(per);

			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}

	@Override
	public void prepararReaderRetenido(FileInputStream fisReti, PerceptorBean per, boolean importarXML,
			boolean buscarRetenido, boolean soloLeer) {

		// An existing reader is reused and re-pointed at the new stream; otherwise one is created.
		// preparamosLectura must follow crearXMLReader before any lee call.
		try {
			if (per.getStaxReti() == null) {
				per.setStaxReti(new LeeRetenido());
			}
			per.getStaxReti().crearXMLReader(fisReti, per, importarXML, buscarRetenido, soloLeer);
			per.getStaxReti().preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
		}
	}

	@Override
	public void prepararReaderRetenedor(FileInputStream fisReto, PerceptorBean per, boolean importarXML,
			boolean buscarRetenedor, boolean soloLeer) {

		try {
			if (per.getStaxReto() == null) {
				per.setStaxReto(new LeeRetenedor());
			}
			per.getStaxReto().crearXMLReader(fisReto, per, importarXML, buscarRetenedor, soloLeer);
			per.getStaxReto().preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
		}
	}

	@Override
	public boolean xmlCorrectoEntradaStax(boolean calculo, PerceptorBean per, Validator validator) {
		InputStream ruta = null;
		try {

			// A name ending in ".tmp" is opened as a file. Any other value is treated as the XML
			// text itself, and its bytes in the platform charset are validated.
			if (per.getNombreFicheroEntrada().endsWith(".tmp"))
			{
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			} else {
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());
			}

			try {
				// A SAXException, such as the one raised after a fatal error, is only logged here;
				// the flag check below decides the result.
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (SAXException e) {
				getLog().severe("ERROR DE ESQUEMA " + e.getMessage());
			}
			// On schema errors the error document is ended so the error file is complete when
			// returned by salidaXML.
			if (per.isErrorImportacion()) {
				ruta.close();
				terminaFicheroStaxError(per);
				ruta = null;
				return false;
			}
			ruta.close();
			ruta = null;

		} catch (FileNotFoundException e1) {
			// A missing input file sets tenemosError, which salidaXML and isOk also treat as
			// failure.
			getLog().severe("No esiste fichero entrada:" + e1.getMessage());
			per.setTenemosError(true);
			try {
				if (ruta != null) {
					ruta.close();
				}
			} catch (IOException e) {
				getLog().severe(e.getMessage());

			}
			ruta = null;
			return false;
		}

		catch (IOException e) {
			getLog().severe("IO EXCEPTION 2");
			getLog().severe(e.getMessage());
			per.setTenemosError(true);
			try {
				ruta.close();
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		}

		// Ends any error writer opened earlier, because a valid file leaves nothing more to add to
		// it.
		terminaFicheroStaxError(per);

		return true;
	}

	/**
	 * Comprueba el fichero contra el esquema xsd para detectar errores de xml
	 * por no estar formado según el tipificado xsd.
	 */
	@Override
	public boolean xmlCorrectoSalidaStax(PerceptorBean per, Validator validator) {

		// Enables the handler's lenient treatment of "cvc-elt.1" for the duration of this
		// validation only.
		per.setComprobandoSalida(true);
		InputStream ruta = null;
		try {

			if (per.getNombreFicheroEntrada().endsWith(".tmp"))
			{
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			} else {
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());
			}
			try {
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (SAXException e) {
				getLog().severe("ERROR VALIDATOR " + e.getMessage());
			}

			// Cleared before the flag check so later validations report every error normally.
			per.setComprobandoSalida(false);
			if (per.isErrorImportacion()) {
				ruta.close();
				ruta = null;
				return false;
			}

			ruta.close();
			ruta = null;
		} catch (FileNotFoundException e1) {
			getLog().severe("No esiste fichero entrada: " + e1.getMessage());
			per.setComprobandoSalida(false);
			per.setTenemosError(true);
			try {
				if (ruta != null) {
					ruta.close();
				}
			} catch (IOException e) {
				getLog().severe(e.getMessage());

			}
			ruta = null;
			return false;
		}

		catch (IOException e) {
			getLog().severe("IO EXCEPTION 4");
			getLog().severe(e.getMessage());

			per.setTenemosError(true);
			try {
				ruta.close();
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());

			}
			ruta = null;
			return false;
		}

		terminaFicheroStaxError(per);

		return true;
	}

	@Override
	public File salidaXML(boolean errorPerceptor, PerceptorBean per) {
		// Any error source selects the error file and deletes the output file. Otherwise the error
		// file is deleted if present and the output file is returned.
		if (per.isTenemosError() || per.isErrorImportacion() || errorPerceptor) {
			if (per.getFicheroSalida().exists()) {
				per.getFicheroSalida().delete();
			}
			return per.getFicheroError();
		} else {
			if (per.getFicheroError() != null) {
				if (per.getFicheroError().exists()) {
					per.getFicheroError().delete();
				}
			}
			return per.getFicheroSalida();
		}
	}

	@Override
	public boolean isOk(PerceptorBean per) {
		// Also ends a still-open error document, so the error file is complete once failure is
		// reported.
		if (per.isTenemosError() || per.isErrorImportacion()) {

			if (per.getStaxE() != null) {
				terminaFicheroStaxError(per);
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void generarXML(String nifRetenedor, String nombreRetenedor, String nombreRetenido, PerceptorBean per) {

		// Puts the names and NIF into the bean under keys that the output writer can read while
		// writing the document.
		per.setValor("apeper", nombreRetenido);
		per.setValor("nifret", nifRetenedor);
		per.setValor("aperet", nombreRetenedor);

		try {
			// Uses its own "genXMLr220" prefix; the file is deleted again so the writer starts
			// from an absent file.
			per.setFicheroSalida(File.createTempFile("genXMLr220", "SRET2022.xml"));

		} catch (IOException e1) {
			getLog().severe(e1.getMessage());
		}
		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}

		// Writes a complete document with one withholder holding one withheld person. The stamp is
		// applied only after endDocument, because it is computed over the finished file.
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);
		per.getStax().startRetenedor();
		per.getStax().escribirRetenido();
		per.getStax().endRetenedor();
		per.getStax().endDocument();
		ponerSello(per);
		per.setStax(null);

	}

	@Override
	public void ponerSello(PerceptorBean per) {
		FileInputStream fis = null;

		try {
			// The stamp is computed over the whole current file content before the file is
			// modified.
			fis = new FileInputStream(per.getFicheroSalida());
			String sello = crearSello(fis);

			RandomAccessFile raf = new RandomAccessFile(per.getFicheroSalida(), "rw");
			// The seek target is the first line's length plus the position just past "Sello=" on
			// the second line. For example, 38 + 20 + 6 = 64. readLine drops line terminators, so
			// they are not in this sum.
			int primero = raf.readLine().length();

			int indexLine = raf.readLine().indexOf("Sello=");

			indexLine = indexLine + "Sello=".length() + primero;
			raf.seek(indexLine);

			// avanza hasta la comilla del atributo Sello y escribe el sello a continuación
			byte[] c1 = new byte[1];
			String s;
			do {
				// Reads one byte at a time until a double quote and then writes the stamp,
				// overwriting the bytes that follow it in place.
				raf.read(c1, 0, 1);
				s = new String(c1);
			} while (!("\"".equals(s)));
			raf.write(sello.getBytes());

			raf.close();
			raf = null;
			sello = null;

		} catch (Exception e1) {
			getLog().severe(e1.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Genera el sello del contenido leído de la entrada
	 * 
	 * @param bys
	 *            Entrada a sellar
	 * @return Sello de la entrada terminado en "M"
	 * @throws IOException
	 */
	public String crearSello(InputStream bys) throws IOException {
		// Feeds the stream to Sello in blocks of up to 5120 bytes, passing only the bytes actually
		// read in each block, until end of stream.
		byte[] datos = new byte[5 * 1024];

		Sello sello = new Sello();

		int leidos;
		while ((leidos = bys.read(datos)) != -1) {
			sello.update(datos, 0, leidos);
		}

		datos = null;
		String cad = sello.sellar() + "M";
		sello = null;
		return cad;
	}

	@Override
	public void empiezaDocumento(PerceptorBean per) {
		// Starts a new output writer. The following empieza and termina calls dereference it and
		// must come after this one.
		per.setStax(new EscribirFicheroSalida());

		per.getStax().startDocument(per);
	}

	@Override
	public void terminarDocumento(PerceptorBean per) {
		// Ends the document but leaves the writer on the bean.
		per.getStax().endDocument();
	}

	@Override
	public void empiezaRetenedor(PerceptorBean per) {
		per.getStax().startRetenedor();
	}

	@Override
	public void terminaRetenedor(PerceptorBean per) {
		per.getStax().endRetenedor();
	}

	@Override
	public void empiezaRetenido(PerceptorBean per) {
		per.getStax().escribirRetenido();
	}

	@Override
	public void empiezaDocumentoError(PerceptorBean per) {
		// If the output file already exists, an open output writer is ended and the file deleted
		// before the error document is started. Otherwise only the error writer is ensured.
		if (per.getFicheroSalida().exists()) {
			if (per.getStax() != null) {
				per.getStax().endDocument();
				per.setStax(null);
			}
			per.getFicheroSalida().delete();
		}

		crearStaxError(per);

	}

	@Override
	public void crearFicheroErrorRetenidoSTAX(CalculoRetencionesSrv calculo, PerceptorBean per, int ordenRetenedor,
			int ordenRetenido) {
		// The error-normal section and the withholder section are each opened once, guarded by the
		// writer's own flags. Zero-based orders become one-based, so ordenRetenedor 0 is written
		// as 1.
		crearStaxError(per);
		if (!per.getStaxE().isEmpezadoErrorNormal()) {
			per.getStaxE().empiezaErrorNormal();
		}
		if (!per.getStaxE().isEmpezadoRetenedor()) {
			per.getStaxE().empiezaErrorRetenedor((String) per.getValor("nifret"), ordenRetenedor + 1);
		}
		// Errors come from the calculation service for the current bean and are written under the
		// "nifper" value.
		List<ErrorValidacionBean> lista = calculo.getErrores(per);
		per.getStaxE().errorRetenido(lista, (String)per.getValor("nifper"), ordenRetenido + 1);
		lista = null;

	}

	@Override
	public void terminarDocumentoError(PerceptorBean per) {
		// Safe no-op when no error writer was ever created.
		if (per.getStaxE() != null) {
			per.getStaxE().endDocument();
		}
	}

	@Override
	public void terminaRetenedorError(PerceptorBean per) {
		// Closes the current withholder section in the error document, but only if an error writer
		// exists.
		if (per.getStaxE() != null) {
			per.getStaxE().endErrorRetenedor();
		}

	}

	@Override
	public void inicializaValidador(PerceptorBean per) {
		// Returns the bean to its initial state so it can be reused for another file. The error
		// count must be zero here for validaXmlEntradaStax to validate at all.
		per.setStax(null);
		per.setStaxE(null);
		per.setTenemosError(false);
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);

		per.setComprobandoSalida(false);
		per.setStaxReti(null);
		per.setStaxReto(null);

		per.setFicheroSalida(null);
		per.setFicheroError(null);
		per.setNumRetenidos(0);
		per.setNuneroRetenedorese(0);
		per.setCuantosRetenidos(null);
		per.setNombreFicheroEntrada(null);

	}

	@Override
	public int[] getListaRetenidos(PerceptorBean per) {
		// Null after inicializaValidador until validaXmlEntradaParaCalculos stores per-withholder
		// counts.
		return per.getCuantosRetenidos();
	}

	@Override
	public int getNumeroRetenedoresTotal(PerceptorBean per) {
		return per.getNuneroRetenedorese();
	}

	@Override
	public int getNumeroRetenidosTotal(PerceptorBean per) {
		return per.getNumRetenidos();
	}

}
