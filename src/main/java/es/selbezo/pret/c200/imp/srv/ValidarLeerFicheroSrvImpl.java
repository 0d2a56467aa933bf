/*
 * Validates retention XML files against XSD schemas loaded from the classpath, counts the
 * retenedor and retenido entries of a valid input file, writes an output XML and stamps a seal
 * into it. Every piece of state lives on the PerceptorBean passed to each method: the output and
 * error writers, the two readers, the temporary files, the error flags and the counts. A run
 * starts with inicializaValidador, then a validaXml method creates the temporary files and
 * installs an error handler that writes to a lazily created error document. salidaXML then hands
 * back the output file or the error file, depending on the flags gathered along the way.
 */
package es.selbezo.pret.c200.imp.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.EscribirFicheroError;
import es.selbezo.pret.c200.util.EscribirFicheroSalida;
import es.selbezo.pret.c200.util.LeeRetenedor;
import es.selbezo.pret.c200.util.LeeRetenido;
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

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidarLeerFicheroSrvImpl implements ValidarLeerFicheroSrv {

	private static final long serialVersionUID = 1L;
	/**
	 * Namespace URI that makes SchemaFactory.newInstance select the W3C XML Schema language.
	 */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * The logger is looked up on every call and uses the PerceptorBeanImpl class name, so records
	 * from this class appear under that logger.
	 */
	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	/**
	 * Prepara los ficheros temporales y el manejador de errores del validador
	 * 
	 * @param salida Nombre del fichero de salida
	 * @param errores Nombre del fichero de errores
	 * @param per Objeto con todos los datos del perceptor
	 * @param validator Validador a configurar
	 * 
	 */
	private void crearValidadorXML(final String salida, final String errores, final PerceptorBean per, Validator validator) {

		// createTempFile gives each run its own file name, with the passed name as suffix, for
		// example r200<random>SRET2020.xml; a failure is only logged.
		try {
			// El fichero de salida es temporal
			per.setFicheroSalida(File.createTempFile("r200", salida));
			per.setFicheroError(File.createTempFile("r200", errores));
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		}
		// Si existen los borramos
		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}
		if (per.getFicheroError().exists()) {
			per.getFicheroError().delete();
		}
		// Errors and fatal errors get identical handling and warnings are ignored; because the
		// handler returns without throwing, validation goes on and each later error is also
		// recorded and counted.
		validator.setErrorHandler(new ErrorHandler() {

			@Override
			public void fatalError(SAXParseException excepcion) throws SAXException {
				// While the output is being checked, a message starting with cvc-elt.1 only flags
				// the import as failed, without writing to the error file or raising the count.
				if (per.isComprobandoSalida() && excepcion.getMessage().startsWith("cvc-elt.1"))
					per.setErrorImportacion(true);
				else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(excepcion);
					per.setErrorImportacion(true);
					// The count goes up by one per reported error, so two schema errors leave
					// erroresImportacion at 2.
					int erroresNuevos = per.getErroresImportacion() + 1;
					per.setErroresImportacion(erroresNuevos);
					// Ends and drops the output writer if one is open, so nothing more is written
					// to the output after the first error.
					terminaFicheroStax(per);
				}

			}

			@Override
			public void error(SAXParseException excepcion) throws SAXException {
				if (per.isComprobandoSalida() && excepcion.getMessage().startsWith("cvc-elt.1"))
					per.setErrorImportacion(true);
				else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(excepcion);
					per.setErrorImportacion(true);
					int erroresNuevos = per.getErroresImportacion() + 1;
					per.setErroresImportacion(erroresNuevos);
					terminaFicheroStax(per);
				}

			}

			@Override
			public void warning(SAXParseException excepcion) throws SAXException {

			}

		});
	}

	/**
	 * Crea el fichero de errores de validación
	 * 
	 * @param per Objeto con todos los datos del perceptor
	 */
	private void crearStaxError(final PerceptorBean per) {
		// Creates the error writer and starts its document only on first use; later calls reuse
		// the same writer, so all errors of one run go to one document.
		if (per.getStaxE() == null) {
			per.setStaxE(new EscribirFicheroError());
			per.getStaxE().startDocument(per.getFicheroError());
		}
	}

	/**
	 * Ends the output document at most once and clears the reference; a repeated call, or one
	 * after endDocument already finished it, does nothing.
	 */
	public void terminaFicheroStax(final PerceptorBean per) {
		if (per.getStax() != null && !per.getStax().isTerminado()) {
			per.getStax().endDocument();
			per.setStax(null);
		}
	}

	/**
	 * Same pattern for the error document; clearing the reference lets crearStaxError start a new
	 * one later.
	 */
	public void terminaFicheroStaxError(final PerceptorBean per) {
		if (per.getStaxE() != null && !per.getStaxE().isTerminado()) {
			per.getStaxE().endDocument();
			per.setStaxE(null);
		}
	}

	@Override
	public boolean validaXmlSalidaStax(final String ficheroXMLEntrada, final PerceptorBean per) throws SAXException {
		// The factory is set to refuse external schema and DTD access and to reject any DOCTYPE
		// declaration before the schema is built.
		SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);
		sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		
		URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2020S.xsd");
		javax.xml.validation.Schema schema = sf.newSchema(resource);
		// Flags are reset here, while comprobandoSalida is switched on only for the duration of
		// xmlCorrectoSalidaStax.
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		javax.xml.validation.Validator validator = schema.newValidator();
		crearValidadorXML("SRET2020.xml", "ERR2020.xml", per, validator);

		return xmlCorrectoSalidaStax(per, validator);

	}

	@Override
	public boolean validaXmlEntradaStax(final String ficheroXMLEntrada, final PerceptorBean per) throws SAXException {

		SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);
		sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		
		URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2020E.xsd");
		javax.xml.validation.Schema schema = sf.newSchema(resource);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		// A previous run that counted errors makes this method close the error document and return
		// false without validating; the check comes before the counters are reset, so only
		// inicializaValidador clears that state.
		if (per.getErroresImportacion() > 0) {
			terminaFicheroStaxError(per);
			return false;
		}

		per.setComprobandoSalida(false);
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);

		javax.xml.validation.Validator validator = schema.newValidator();
		crearValidadorXML("SRET2020.xml", "ERR2020.xml", per, validator);

		return xmlCorrectoEntradaStax(false, per, validator);

	}

	/**
	 * Validates the input and, if it passes, reads the file twice: once to count retenedor entries
	 * and once to count the retenido entries under each. Any exception is only logged, so the
	 * counts stay at 0.
	 */
	@Override
	public void validaXmlEntradaParaCalculos(final String ficheroXMLEntrada, final PerceptorBean per) {
		try {
			SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);
			sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			sf.setProperty(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			sf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2020E.xsd");
			javax.xml.validation.Schema schema = sf.newSchema(resource);

			per.setNumRetenidos(0);
			per.setNuneroRetenedorese(0);
			per.setNombreFicheroEntrada(ficheroXMLEntrada);

			// Ponemos nombre a los ficheros que crearemos
			StringBuilder fileNameSalida = new StringBuilder("SRET2020-");
			StringBuilder fileNameErr = new StringBuilder("ERR2020-");
			SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String date = formatFileName.format(new Date());
			fileNameSalida.append(date);
			fileNameErr.append(date);
			fileNameSalida.append(".xml");
			fileNameErr.append(".xml");

			javax.xml.validation.Validator validator = schema.newValidator();

			crearValidadorXML(fileNameSalida.toString(), fileNameErr.toString(), per, validator);
			fileNameSalida = null;
			fileNameErr = null;

			// Validamos el xml
			if (xmlCorrectoEntradaStax(true, per, validator)) {
				FileInputStream fisReto = null;
				FileInputStream fisReti = null;
				try {
					fisReto = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenedor(fisReto, per, false, false, true);
					int numR = leeRetenedor(0, per).size();
					per.setNuneroRetenedorese(numR);
					// Entry i holds the number of retenido entries under the retenedor at position
					// i; with two retenedores holding 3 and 1, the array is [3, 1] and the total
					// is 4.
					int[] miCuantosRetenidos = new int[numR];
					// The first stream and reader are released before the second pass opens a new
					// stream on the same file, so each reader starts from the beginning.
					fisReto.close();
					fisReto = null;
					cerrarReaderRetenedor(per);
					fisReti = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenido(fisReti, per, false, false, true);
					int totalRetenidos = 0;
					int numReti = 0;
					for (int i = 0; i < numR; ++i) {

						// The same reader is asked for each retenedor index in turn, always
						// starting at retenido index 0.
						numReti = leeRetenido(i, 0, per).size();

						totalRetenidos = totalRetenidos + numReti;
						miCuantosRetenidos[i] = numReti;
					}
					per.setCuantosRetenidos(miCuantosRetenidos);
					per.setNumRetenidos(totalRetenidos);
					fisReti.close();
					fisReti = null;
					cerrarReaderRetenido(per);
				} catch (FileNotFoundException fe) {
					getLog().severe(fe.getMessage());
				}
			}

			// A read error flagged during the counting forces both totals to 0, so callers see
			// nothing to process.
			if (per.isTenemosError()) {
				per.setNumRetenidos(0);
				per.setNuneroRetenedorese(0);
			}
		} catch (Exception e) {
			getLog().severe(e.getMessage());
		}

	}

	/**
	 * Cierra el lector del retenedor
	 * 
	 * @param per Objeto con todos los datos del perceptor
	 */
	@Override
	public void cerrarReaderRetenedor(final PerceptorBean per) {
		// Closing and clearing the reader makes the next prepararReaderRetenedor call create a
		// fresh one.
		if (per.getStaxReto() != null) {
			per.getStaxReto().cerrarReader();
			per.setStaxReto(null);
		}
	}

	/**
	 * Cierra el lector del retenido
	 * 
	 * @param per Objeto con todos los datos del perceptor
	 */
	@Override
	public void cerrarReaderRetenido(final PerceptorBean per) {
		if (per.getStaxReti() != null) {
			per.getStaxReti().cerrarReader();
			per.setStaxReti(null);
		}
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.srv.ValidarLeerFicheroSrv#leeRetenido(int, int, es.selbezo.pret.c200.api.bean.PerceptorBean)
	 */
	@Override
	public List<String> leeRetenido(final int indiceRetenedor, final int indiceRetenido, final PerceptorBean per) {
		try {
			// Vamos leyendo
			per.getStaxReti().readXml(indiceRetenedor, indiceRetenido);
			if (per.getStaxReti().getLista() == null)
				return null;
			else
				return per.getStaxReti().getLista();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.srv.ValidarLeerFicheroSrv#leeRetenedor(int, es.selbezo.pret.c200.api.bean.PerceptorBean)
	 */
	@Override
	public List<String> leeRetenedor(final int indiceRetenedor, final PerceptorBean per) {
		try {
			// Vamos leyendo
			per.getStaxReto().readXml(indiceRetenedor);
			if (per.getStaxReto().getLista() == null)
				return null;
			else
				return per.getStaxReto().getLista();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}

	/**
	 * An existing reader on the bean is reused and only re-bound to the new stream; the three
	 * flags are passed unchanged to crearXMLReader.
	 */
	@Override
	public void prepararReaderRetenido(final FileInputStream fisReti, final PerceptorBean per, final boolean importarXML, final boolean buscarRetenido,
			final boolean soloLeer) {
		try {
			if (per.getStaxReti() == null)
				per.setStaxReti(new LeeRetenido());
			per.getStaxReti().crearXMLReader(fisReti, per, importarXML, buscarRetenido, soloLeer);
			per.getStaxReti().preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
		}
	}

	@Override
	public void prepararReaderRetenedor(final FileInputStream fisReto, final PerceptorBean per, final boolean importarXML, final boolean buscarRetenedor,
			final boolean soloLeer) {
		try {
			if (per.getStaxReto() == null)
				per.setStaxReto(new LeeRetenedor());
			per.getStaxReto().crearXMLReader(fisReto, per, importarXML, buscarRetenedor, soloLeer);
			per.getStaxReto().preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(), e.getMessage());
			per.setTenemosError(true);
		}
	}

	/**
	 * A name ending in .tmp is opened as a file; any other value is taken as the XML text itself
	 * and turned into bytes with the platform default charset. The result depends on
	 * errorImportacion, which the error handler sets, not on whether validate throws.
	 */
	@Override
	public boolean xmlCorrectoEntradaStax(final boolean calculo, final PerceptorBean per, final javax.xml.validation.Validator validator) {
		InputStream ruta = null;

		try {
			if (per.getNombreFicheroEntrada().endsWith(".tmp"))
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			else
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());

			try {
				// A SAXException from validate is only logged; the handler has already recorded
				// the error on the bean before any exception reaches this point.
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (SAXException e2) {
				getLog().severe(new StringBuilder("ERROR DE ESQUEMA ").append(e2.getMessage()).toString());
			}

			// On failure the error document is closed here so it is complete when salidaXML
			// returns it.
			if (per.isErrorImportacion()) {
				ruta.close();
				terminaFicheroStaxError(per);
				ruta = null;
				return false;
			}

			ruta.close();
			ruta = null;
		} catch (java.io.FileNotFoundException fe) {
			getLog().severe(new StringBuilder("No esiste fichero entrada:").append(fe.getMessage()).toString());
			per.setTenemosError(true);
			try {
				if (ruta != null) {
					ruta.close();
				}
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		} catch (java.io.IOException e) {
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
		// On success the error document, if one was ever started, is closed as well.
		terminaFicheroStaxError(per);
		return true;
	}

	@Override
	public boolean xmlCorrectoSalidaStax(final PerceptorBean per, final Validator validator) {
		per.setComprobandoSalida(true);

		InputStream ruta = null;

		try {
			if (per.getNombreFicheroEntrada().endsWith(".tmp"))
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			else
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());

			try {
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (SAXException e2) {
				getLog().severe(new StringBuilder("ERROR VALIDATOR ").append(e2.getMessage()).toString());
			}
			per.setComprobandoSalida(false);

			if (per.isErrorImportacion()) {
				ruta.close();
				ruta = null;
				return false;
			}

			ruta.close();
			ruta = null;
		} catch (java.io.FileNotFoundException fe) {
			getLog().severe(new StringBuilder("No esiste fichero entrada: ").append(fe.getMessage()).toString());
			per.setComprobandoSalida(false);
			per.setTenemosError(true);
			try {
				if (ruta != null) {
					ruta.close();
				}
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		} catch (java.io.IOException e) {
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

	/**
	 * Any of the three error conditions deletes the output and returns the error file; otherwise a
	 * leftover error file is deleted and the output file is returned.
	 */
	@Override
	public File salidaXML(final boolean errorPerceptor, final PerceptorBean per) {
		if (per.isTenemosError() || per.isErrorImportacion() || errorPerceptor) {
			if (per.getFicheroSalida().exists()) {
				per.getFicheroSalida().delete();
			}
			return per.getFicheroError();
		} else {
			if ((per.getFicheroError() != null) && (per.getFicheroError().exists())) {
				per.getFicheroError().delete();
			}
			return per.getFicheroSalida();
		}
	}

	@Override
	public boolean isOk(final PerceptorBean per) {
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
	public void generarXML(final String nifRetenedor, final String nombreRetenedor, final String nombreRetenido, final PerceptorBean per) {
		per.setValor("apeper", nombreRetenido);
		per.setValor("nifret", nifRetenedor);
		per.setValor("aperet", nombreRetenedor);
		try {
			per.setFicheroSalida(File.createTempFile("genXMLr200", "SRET2020.xml"));
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		}
		// The file is deleted so the writer creates it fresh at the same path.
		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);
		per.getStax().startRetenedor();
		per.getStax().escribirRetenido();
		per.getStax().endRetenedor();
		per.getStax().endDocument();
		// The seal is computed over the finished file, so it must come after endDocument has
		// written everything.
		ponerSello(per);
		per.setStax(null);
	}

	/**
	 * Escribe el sello en el atributo Sello de la segunda línea del documento
	 */
	@Override
	public void ponerSello(final PerceptorBean per) {
		FileInputStream fis = null;
		String sello = null;
		try {
			fis = new FileInputStream(per.getFicheroSalida());
			sello = crearSello(fis);
			RandomAccessFile raf = new RandomAccessFile(per.getFicheroSalida(), "rw");
			// With a 38-character first line and a newline, the second line starts at byte 39; if
			// Sello= sits at index 10, the seek goes to 54, the loop reads = then the quote at 55,
			// and writing starts at 56.
			int primero = raf.readLine().length();
			String elemento = raf.readLine();
			int indexLine = elemento.indexOf("Sello=");
			indexLine = indexLine + "Sello=".length() + primero;
			raf.seek(indexLine);
			byte[] caracter = new byte[1];
			String s;
			do {
				raf.read(caracter, 0, 1);
				s = new String(caracter);
			} while (!"\"".equals(s));
			raf.write(sello.getBytes());
			raf.close();
			raf = null;
			sello = null;
		} catch (Exception e) {
			getLog().severe(e.getMessage());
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
	 * Crea el sello
	 * 
	 * @param datosEntrada Datos a sellar
	 * @return Sello
	 * @throws IOException Si falla la lectura de los datos
	 */
	public String crearSello(final InputStream datosEntrada) throws IOException {

		byte[] datos = new byte[5120];
		int leidos;
		Sello sello = new Sello();
		while ((leidos = datosEntrada.read(datos)) != -1) {
			sello.update(datos, 0, leidos);
		}
		datos = null;
		String cad = sello.sellar();
		cad = new StringBuilder(String.valueOf(cad)).append("M").toString();
		sello = null;
		return cad;

	}

	/**
	 * Must run before the other writing methods, which call per.getStax without a null check; the
	 * call order follows generarXML: document, retenedor, retenido, end of retenedor, end of
	 * document.
	 */
	@Override
	public void empiezaDocumento(final PerceptorBean per) {
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);

	}

	@Override
	public void terminarDocumento(final PerceptorBean per) {
		// Ends the document but keeps the reference; terminaFicheroStax still checks isTerminado,
		// so it will not end it twice.
		per.getStax().endDocument();
	}

	@Override
	public void empiezaRetenedor(final PerceptorBean per) {
		per.getStax().startRetenedor();
	}

	@Override
	public void terminaRetenedor(final PerceptorBean per) {
		per.getStax().endRetenedor();
	}

	@Override
	public void empiezaRetenido(final PerceptorBean per) {
		per.getStax().escribirRetenido();
	}

	/**
	 * When the output file already exists, any open output writer is ended and the file is deleted
	 * before the error document is made ready.
	 */
	@Override
	public void empiezaDocumentoError(final PerceptorBean per) {
		if (per.getFicheroSalida().exists()) {
			if (per.getStax() != null) {
				per.getStax().endDocument();
				per.setStax(null);
			}
			per.getFicheroSalida().delete();
		}
		crearStaxError(per);
	}

	/**
	 * Opens the general error section and the retenedor section only once each, then writes the
	 * error list for one retenido. Positions are written 1-based, so ordenRetenedor 0 and
	 * ordenRetenido 2 appear as 1 and 3.
	 */
	@Override
	public void crearFicheroErrorRetenidoSTAX(final CalculoRetencionesSrv calculo, final PerceptorBean per, final int ordenRetenedor,
			final int ordenRetenido) {
		crearStaxError(per);

		if (!per.getStaxE().isEmpezadoErrorNormal()) {
			per.getStaxE().empiezaErrorNormal();

		}
		if (!per.getStaxE().isEmpezadoRetenedor()) {
			per.getStaxE().empiezaErrorRetenedor((String) per.getValor("nifret"), ordenRetenedor + 1);
		}
		// Obtengo la lista de errores de este retenido y la escribo
		List<ErrorValidacionBean> lista = calculo.getErrores(per);
		per.getStaxE().errorRetenido(lista, (String) per.getValor("nifper"), ordenRetenido + 1);
		lista = null;
	}

	/**
	 * Unlike terminaFicheroStaxError, this keeps the writer reference and does not check
	 * isTerminado.
	 */
	@Override
	public void terminarDocumentoError(final PerceptorBean per) {
		if (per.getStaxE() != null) {
			per.getStaxE().endDocument();
		}
	}

	@Override
	public void terminaRetenedorError(final PerceptorBean per) {
		if (per.getStaxE() != null) {
			per.getStaxE().endErrorRetenedor();
		}
	}

	/**
	 * Returns every bean field used here to its starting state; this is the only way to clear an
	 * error count that would otherwise make validaXmlEntradaStax return false at once.
	 */
	@Override
	public void inicializaValidador(final PerceptorBean per) {
		per.setStax(null); // Escribir el fichero de salida
		per.setStaxE(null); // Escrbir el fichero de Error
		per.setTenemosError(false); // Para saber si tenemos error
		per.setErrorImportacion(false); // Error al validar
		per.setErroresImportacion(0); // Errores al validar
		per.setComprobandoSalida(false); // Comprobando el fichero de salida
		per.setStaxReti(null); // Leer el fichero a calcular el Retenido
		per.setStaxReto(null); // Leer el fichero a calcular el Retenedor
		per.setFicheroSalida(null); // Fichero de salida a escribir
		per.setFicheroError(null); // Fichero de errores a escribir
		per.setNumRetenidos(0); // Número total de retenidos
		per.setNuneroRetenedorese(0); // Número de retenedores a leer
		per.setCuantosRetenidos(null); // Número de retenidos de cada retenedor
		per.setNombreFicheroEntrada(null);
	}

	/**
	 * These getters return what validaXmlEntradaParaCalculos stored; they give null or 0 before
	 * that call and after inicializaValidador.
	 */
	@Override
	public int[] getListaRetenidos(final PerceptorBean per) {
		return per.getCuantosRetenidos();
	}

	@Override
	public int getNumeroRetenedoresTotal(final PerceptorBean per) {
		return per.getNuneroRetenedorese();
	}

	@Override
	public int getNumeroRetenidosTotal(final PerceptorBean per) {
		return per.getNumRetenidos();
	}

}
