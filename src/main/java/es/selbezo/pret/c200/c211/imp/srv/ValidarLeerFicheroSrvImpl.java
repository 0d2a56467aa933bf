/*
 * Validates withholding XML files against schemas bundled on the classpath, counts their
 * retenedores and retenidos, and writes output and error XML documents. All run state lives in the
 * PerceptorBean argument: flags, error counts, the temporary output and error files, the stream
 * readers and the document writers. A schema Validator reports problems through an error handler
 * that records them in that bean. The handler also lazily opens the error document and ends the
 * output document. A typical run is inicializaValidador, then a validation call, then the writing
 * calls, then salidaXML to choose the file to return, with ponerSello stamping a finished output
 * file.
 */
package es.selbezo.pret.c200.c211.imp.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.c211.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.c211.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.c211.util.EscribirFicheroError;
import es.selbezo.pret.c200.c211.util.EscribirFicheroSalida;
import es.selbezo.pret.c200.c211.util.LeeRetenedor;
import es.selbezo.pret.c200.c211.util.LeeRetenido;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.Sello;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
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
 * The class keeps only constants; every method reads and updates the PerceptorBean it receives, so
 * calls made for one run must share the same bean.
 */
public class ValidarLeerFicheroSrvImpl implements ValidarLeerFicheroSrv {

	private static final long serialVersionUID = 1L;
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	/**
	 * The logger is looked up under PerceptorBeanImpl's class name, so records from this class
	 * appear under that name.
	 */
	private Logger getLog() {
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}
	
	/**
	 * Reserves two unique temporary paths with prefix r211 and the given suffixes, stores them on
	 * the bean, and installs the error handler used by every validation in this class.
	 */
	private void crearValidadorXML(final String salida,final String errores, final PerceptorBean per, Validator validator) {
		try {
			per.setFicheroSalida(File.createTempFile("r211", salida));
			per.setFicheroError(File.createTempFile("r211", errores));
		} catch (IOException e) {
			getLog().severe(e.getMessage());
		}

		// borramos los ficheros temporales
		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}
		if (per.getFicheroError().exists()) {
			per.getFicheroError().delete();
		}
		// The handler never rethrows, so validation goes on past each error and counts them all;
		// fatal errors and errors are handled alike, and warnings are ignored.
		validator.setErrorHandler(new ErrorHandler() {
			@Override
			public void fatalError(SAXParseException excepcion) throws SAXException {
				if (per.isComprobandoSalida() && excepcion.getMessage().startsWith("cvc-elt.1")) {
					// al comprobar la salida, cvc-elt.1 no se escribe en el fichero de errores
					per.setErrorImportacion(true);
				} else {
					// The error document is opened only on the first reported error, so a valid
					// input never gets an error file.
					crearStaxError(per);
					(per.getStaxE()).escribirErrorGeneral(excepcion);
					per.setErrorImportacion(true);
					per.setErroresImportacion(per.getErroresImportacion() + 1);
					
					// Ends the output writer, not the error writer, so a run with schema errors
					// stops producing its output document.
					terminaFicheroStax(per);
				}
				
			}
			@Override
			public void error(SAXParseException excepcion) throws SAXException {
				if (per.isComprobandoSalida() && excepcion.getMessage().startsWith("cvc-elt.1")) {
					// al comprobar la salida, cvc-elt.1 no se escribe en el fichero de errores
					per.setErrorImportacion(true);
				} else {
					
					crearStaxError(per);
					(per.getStaxE()).escribirErrorGeneral(excepcion);
					per.setErrorImportacion(true);
					per.setErroresImportacion(per.getErroresImportacion() + 1);
					terminaFicheroStax(per);
					
				}
			}
			@Override
			public void warning(SAXParseException excepcion) throws SAXException {
			}
		});
		
	}
	
	/**
	 * Idempotent: only the first call creates the error writer and starts its document on
	 * ficheroError, which must already be set; later calls reuse it.
	 */
	private void crearStaxError(PerceptorBean per) {
		if (per.getStaxE()==null){
			per.setStaxE (new EscribirFicheroError());	
			(per.getStaxE()).startDocument(per.getFicheroError());
		}
		
	}
	/**
	 * Clears the reference only after ending an unfinished document, so a second call finds null
	 * and does nothing.
	 */
	public void terminaFicheroStax(PerceptorBean per) {
		if (per.getStax() != null && !per.getStax().isTerminado()) {
			per.getStax().endDocument();
			per.setStax( null);
		}
	}
	public void terminaFicheroStaxError(PerceptorBean per) {
		if (per.getStaxE() != null && !(per.getStaxE()).isTerminado()) {
			(per.getStaxE()).endDocument();
			per.setStaxE(null);
		}
	}

	/**
	 * Valida fichero salida
	 */
	@Override
	public boolean validaXmlSalidaStax(String ficheroXMLEntrada,
			PerceptorBean per) throws SAXException {
		
		final SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

		// The empty strings block fetching of external schemas and DTDs, and the doctype feature
		// makes any DOCTYPE declaration a parse error.
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

		sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
				true);

		// The S schema is used to check output files; the entrada methods load the E schema.
		URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2021S.xsd");

		final Schema schema = sf.newSchema(resource);
		// The handler only sets and increments these values, so they must be cleared before each
		// validation.
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);

		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		Validator validator = schema.newValidator();
		crearValidadorXML ("SRET2021.xml", "ERR2021.xml", per, validator);

		return xmlCorrectoSalidaStax(per,validator);
	}
	
	/**
	 * Valida XML de entrada
	 */
	@Override
	public boolean validaXmlEntradaStax(String ficheroXMLEntrada, PerceptorBean per) throws SAXException {

		//Podemos crear una factoria  de validadores
			final SchemaFactory sf = SchemaFactory.newInstance(
					W3C_XML_SCHEMA);

			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

			sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			
			URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2021E.xsd");
			Schema schema = sf.newSchema(resource);
			//Preparamos el Fichero de entrada y el de errores
			per.setNombreFicheroEntrada(ficheroXMLEntrada);
			
			// This check comes before the reset below: errors left on the bean by an earlier call
			// close the error document and return false without validating.
			if (per.getErroresImportacion()>0){
				
				terminaFicheroStaxError(per);
				return false;
			}
			// With comprobandoSalida false, cvc-elt.1 messages are written to the error file like
			// any other error.
			per.setComprobandoSalida(false);
			per.setErrorImportacion(false);
			per.setErroresImportacion(0);
			Validator validator = schema.newValidator();
			crearValidadorXML ("SRET2021.xml", "ERR2021.xml", per, validator);
			return xmlCorrectoEntradaStax(false,per, validator);
			
	}
	
	
	/**
	 * Validates the input and, if it is valid, reads the file twice: the first pass counts
	 * retenedores and the second counts the retenidos of each one. Any exception is logged rather
	 * than thrown.
	 */
	@Override
	public void validaXmlEntradaParaCalculos(String ficheroXMLEntrada, PerceptorBean per) {

		try {
			final SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

			sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			
			URL resource = getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2021E.xsd");
			Schema schema = sf.newSchema(resource);
			//Preparamos el Fichero de entrada y el de errores
			per.setNumRetenidos(0);
			per.setNuneroRetenedorese(0);
			per.setNombreFicheroEntrada(ficheroXMLEntrada);
			
	        // Suffixes take the form SRET2021-yyyyMMdd-HHmmss.xml and ERR2021-yyyyMMdd-HHmmss.xml,
	        // so both temporary names carry the same timestamp.
	        StringBuilder fileNameSalida=new StringBuilder ("SRET2021-") ;
	        StringBuilder fileNameErr=new StringBuilder ("ERR2021-") ;
	        SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
	        String date = formatFileName.format(new Date());
	        fileNameSalida.append(date);
	        fileNameErr.append(date);
	        fileNameSalida.append(".xml");
	        fileNameErr.append(".xml");
	        Validator validator = schema.newValidator();
			crearValidadorXML (fileNameSalida.toString(), fileNameErr.toString(), per, validator);
			
			fileNameSalida = null;
			fileNameErr = null;
			
			/**
			 * si es válido comenzamos a procesar
			 */
			if (xmlCorrectoEntradaStax(true,per, validator)){
				FileInputStream fisReto = null;
				FileInputStream fisReti = null;
				try {
					fisReto = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenedor(fisReto, per, false, false, true);
					// The reader is prepared with soloLeer true, and the size of the list it
					// returns for index 0 is taken as the number of retenedores.
					int numR=leeRetenedor (0, per).size(); 
					per.setNuneroRetenedorese(numR);	
					int miCuantosRetenidos[] = new int[numR];
					
					
					// The stream and the retenedor reader are closed before the second pass, so
					// the retenido reader reads the file from its start with a stream of its own.
					fisReto.close();
					fisReto=null;
					cerrarReaderRetenedor(per);
					fisReti = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenido(fisReti, per, false, false, true);
					int totalRetenidos = 0;
					int numReti = 0;
					// For each retenedor i, the size of leeRetenido(i, 0) gives its retenido
					// count; for example, sizes 3 and 2 give {3, 2} and a total of 5.
					for (int i=0;i<numR;i++){
						
						
						numReti = leeRetenido (i,0, per).size();
						totalRetenidos = totalRetenidos + numReti;
						miCuantosRetenidos[i] = numReti;
						
					}
					per.setCuantosRetenidos(miCuantosRetenidos);
					per.setNumRetenidos(totalRetenidos);	
					fisReti.close();
					fisReti=null;
					cerrarReaderRetenido(per);
					
				} catch (FileNotFoundException e) {
					getLog().severe(e.getMessage());

				}
				
			}
			// A reader failure sets tenemosError, and then both counts are zeroed so callers see
			// no records from a partial pass.
			if (per.isTenemosError()){
				per.setNumRetenidos(0);
				per.setNuneroRetenedorese(0);
			}	
		}catch (Exception e) {
			getLog().severe ( e.getMessage());
		}
	}
	
	
	@Override
	public void cerrarReaderRetenedor(PerceptorBean per) {
		// The reference is cleared so that the next prepararReaderRetenedor builds a new reader.
		if (per.getStaxReto() != null) {
			(per.getStaxReto()).cerrarReader();
			per.setStaxReto(null);
		}
	}
	@Override
	public void cerrarReaderRetenido(PerceptorBean per) {
		if (per.getStaxReti() != null) {
			(per.getStaxReti()).cerrarReader();
			per.setStaxReti(null);
		}
	}
	/**
	 * On XMLStreamException, writes the line and column of the failure to the error document, sets
	 * tenemosError and returns null, so callers must handle a null list.
	 */
	@Override
	public List<String> leeRetenido(int indiceRetenedor, int indiceRetenido, PerceptorBean per) {
		try {
			(per.getStaxReti()).readXml(indiceRetenedor,indiceRetenido);
			if ((per.getStaxReti()).getLista() == null)
				return null;
			else
				return   (per.getStaxReti()).getLista();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			
			(per.getStaxE()).escribirErrorImportacion(e.getLocation()
					.getLineNumber(), e.getLocation().getColumnNumber(), e
					.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}
	@Override
	public List<String> leeRetenedor(int indiceRetenedor, PerceptorBean per) {
		try {
			(per.getStaxReto()).readXml(indiceRetenedor);
			if ((per.getStaxReto()).getLista() == null)
				return null;
			else
				return   (per.getStaxReto()).getLista();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			
			(per.getStaxE()).escribirErrorImportacion(e.getLocation()
					.getLineNumber(), e.getLocation().getColumnNumber(), e
					.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}
	/**
	 * Reuses the bean's existing reader if there is one. crearXMLReader must run before
	 * preparamosLectura, and a failure in either is recorded like a read failure.
	 */
	@Override
	public void prepararReaderRetenido(FileInputStream fisReti, PerceptorBean per,
			boolean importarXML, boolean buscarRetenido, boolean soloLeer) {
		try {
			if (per.getStaxReti() == null) {
				per.setStaxReti(new LeeRetenido());
				
			}
			(per.getStaxReti()).crearXMLReader(fisReti, per,importarXML,
					buscarRetenido, soloLeer);
			(per.getStaxReti()).preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			
			(per.getStaxE()).escribirErrorImportacion(e.getLocation()
					.getLineNumber(), e.getLocation().getColumnNumber(), e
					.getMessage());
			per.setTenemosError(true);
		}
	}
	@Override
	public void prepararReaderRetenedor(FileInputStream fisReto, PerceptorBean per,
			boolean importarXML, boolean buscarRetenedor, boolean soloLeer) {
		try {
			if (per.getStaxReto() == null) {
				per.setStaxReto(new LeeRetenedor());
			}
			(per.getStaxReto()).crearXMLReader(fisReto, per, importarXML,
					buscarRetenedor, soloLeer);
			(per.getStaxReto()).preparamosLectura();
		} catch (XMLStreamException e) {
			crearStaxError(per);
			
			(per.getStaxE()).escribirErrorImportacion(e.getLocation()
					.getLineNumber(), e.getLocation().getColumnNumber(), e
					.getMessage());
			per.setTenemosError(true);
		}
	}
	/**
	 * A name ending in .tmp is read as a file path. Any other value is treated as the XML text
	 * itself and validated through a StringReader.
	 */
	@Override
	public boolean xmlCorrectoEntradaStax(boolean calculo,PerceptorBean per, Validator validator) {
		InputStream ruta=null;
		try {
			if (per.getNombreFicheroEntrada().endsWith(".tmp") ){
				
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
				
				
			}else
				ruta =new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes()); 

			try{
				InputSource fuente = per.getNombreFicheroEntrada().endsWith(".tmp")
						? new InputSource (ruta)
						: new InputSource (new StringReader(per.getNombreFicheroEntrada()));
				validator.validate(new SAXSource(fuente));
			}catch (SAXException e) {
				getLog().severe("ERROR DE ESQUEMA " + e.getMessage());
			}
			
			// The result comes from the handler's flag, not from validate: for example, two schema
			// errors leave errorImportacion true and a count of 2, so the method returns false.
			if (per.isErrorImportacion()) {
				ruta.close();
				terminaFicheroStaxError(per);
				ruta= null ;
				return false;
			}
				ruta.close();
				ruta= null;
		} catch (FileNotFoundException e) {
			getLog().severe("No esiste fichero entrada:" + e.getMessage());
			per.setTenemosError(true);;
			try {
				if (ruta !=null){
					ruta.close();
				}
			} catch (IOException e1) {
				getLog().severe (e1.getMessage());
			}
			ruta = null;
			return false;
		} catch (IOException e) {
			getLog().severe ("IO EXCEPTION 2");
			getLog().severe(e.getMessage());
			per.setTenemosError(true);
			try {
				ruta.close();
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta=null;
			return false;
		}
		
		//Comprobamos si hemos terminado el fichero de errores
		terminaFicheroStaxError(per);
		
		return true;
	}
	/**
	 * comprobandoSalida is true only for the duration of validate, so cvc-elt.1 messages set the
	 * flag without adding an entry to the error file.
	 */
	@Override
	public boolean xmlCorrectoSalidaStax(PerceptorBean per,Validator validator) {
		per.setComprobandoSalida(true);
		InputStream ruta=null;
		try {
			if (per.getNombreFicheroEntrada().endsWith(".tmp") ){
				
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
				
				
			}else
				ruta =new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes()); 

			/**
			 * Empezamos a validar fichero salida
			 */
			try{
				validator.validate(new SAXSource(new InputSource (ruta)));
			}catch (SAXException e) {
				getLog().severe("ERROR VALIDATOR " + e.getMessage());
			}
			per.setComprobandoSalida(false);
			// On errors this returns false without ending the error document; isOk ends it later.
			if (per.isErrorImportacion()) {
				ruta.close();
				ruta= null ;
				return false;
			}
			ruta.close();
			ruta = null;
		} catch (FileNotFoundException e) {
			getLog().severe("No esiste fichero entrada: " + e.getMessage());
			per.setComprobandoSalida(false);
			per.setTenemosError(true);
			try {
				if (ruta != null){
					ruta.close();
				}
			} catch (IOException e1) {
					getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		} catch (IOException e) {
			getLog().severe("IO EXCEPTION 4");
			getLog().severe(e.getMessage());
			per.setTenemosError(true);
			try {
				ruta.close();
			} catch (IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta=null;
			return false;
		}
		//Comprobamos si hemos terminado el fichero de errores
		 terminaFicheroStaxError(per);
		return true;
	}
	/**
	 * Returns the error file and deletes the output file when any error flag or errorPerceptor is
	 * set. Otherwise it returns the output file and deletes any error file.
	 */
	@Override
	public File salidaXML(boolean errorPerceptor, PerceptorBean per) {
		if (per.isTenemosError() || per.isErrorImportacion() || errorPerceptor) {
			if (per.getFicheroSalida().exists()) {
				per.getFicheroSalida().delete();
			}
			return per.getFicheroError();
		}else{
			if (per.getFicheroError() != null && per.getFicheroError().exists()) {
				per.getFicheroError().delete();
			}
			return per.getFicheroSalida();
		}

	}
	@Override
	public boolean isOk(PerceptorBean per) {
		// A false result also finishes an open error document, so the error file is complete
		// before it is handed back.
		if (per.isTenemosError() || per.isErrorImportacion())
		{
			//terminar Ficheros
			if (per.getStaxE()!=null) terminaFicheroStaxError(per);
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Writes a document with one retenedor and one retenido to a new temporary file. The document
	 * must be ended before ponerSello, because the seal is computed over the finished file.
	 */
	@Override
	public void generarXML(String nifRetenedor,String nombreRetenedor, String nombreRetenido, PerceptorBean per) {
		per.setValor("apeper", nombreRetenido);
		per.setValor("nifret", nifRetenedor);
		per.setValor("aperet", nombreRetenedor);
		try {
			per.setFicheroSalida(File.createTempFile("genXMLr211","SRET2021.xml"));
		} catch (IOException e1) {
			getLog().severe (e1.getMessage());
		}

		if (per.getFicheroSalida().exists()) {
			per.getFicheroSalida().delete();
		}
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);
		per.getStax().startRetenedor();
		per.getStax().escribirRetenido();
		per.getStax().endRetenedor();
		per.getStax().endDocument();
		ponerSello(per);
		per.setStax(null);
	}
	
	/**
	 * Computes the seal over the whole output file and writes it in place inside the Sello=
	 * attribute on the second line. The bytes after the opening quote are overwritten and nothing
	 * is inserted, so that attribute must already leave room for the seal.
	 */
	@Override
	public void ponerSello(PerceptorBean per) {
		FileInputStream fis=null;
		
		try {
			fis = new FileInputStream(per.getFicheroSalida());
			String sello = crearSello(fis);

			RandomAccessFile raf;
			raf = new RandomAccessFile(per.getFicheroSalida(), "rw");
			int primero = raf.readLine().length();
			String s;
			String segundo = raf.readLine();
			int indexLine = segundo.indexOf("Sello=");
			// readLine drops the line terminator, so this offset falls just before the attribute's
			// opening quote. For example, with a 38-character first line and Sello= at index 10,
			// seek goes to 54, the loop reads through the quote at 55, and writing starts at 56.
			indexLine += "Sello=".length() + primero;
			raf.seek(indexLine);
			byte[] c1 = new byte[1];

			do {
				raf.read(c1, 0, 1);

				s = new String(c1);
			} while (!"\"".equals(s));

			raf.write(sello.getBytes());

			raf.close();
			raf=null;
			sello=null;
			

		} catch (Exception e1) {
			getLog().severe (e1.getMessage());
		}
		finally {
			if (fis!= null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			
			}
		}

	}
	/**
	 * Reads the stream in 5120-byte blocks until -1 and passes each block to Sello.update. A
	 * 12000-byte file, for example, is read in blocks of 5120, 5120 and 1760. An M is appended to
	 * the result.
	 */
	public String crearSello(final InputStream entrada) throws IOException {
		byte[] datos = new byte[5 * 1024];
		int leidos;

		Sello sello = new Sello();

		while ((leidos = entrada.read(datos)) != -1) {
			sello.update(datos, 0, leidos);
		}
		datos=null;

		String cad = sello.sellar();
		cad += "M";
		
		sello = null;
		
		return cad;
	}
	
	//INICIO Clases STAX de salida

	@Override
	public void empiezaDocumento(PerceptorBean per) {
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);
	}
	@Override
	public void terminarDocumento(PerceptorBean per) {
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
	
	/**
	 * Switches a run from output to errors: ends any open output writer, deletes the output file
	 * and makes sure the error document is started.
	 */
	@Override
	public void empiezaDocumentoError(PerceptorBean per) {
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
	 * The error section and the retenedor section are each opened only once, going by the writer's
	 * own flags, so later retenidos of the same retenedor go into one section. The zero-based
	 * indices are written one-based, so 0 becomes 1.
	 */
	@Override
	public void crearFicheroErrorRetenidoSTAX(CalculoRetencionesSrv calculo, PerceptorBean per, int ordenRetenedor,int ordenRetenido) {
		crearStaxError(per);
		List<ErrorValidacionBean> lista;
		if (!(per.getStaxE()).isEmpezadoErrorNormal()) {
			(per.getStaxE()).empiezaErrorNormal();
		}

		if (!(per.getStaxE()).isEmpezadoRetenedor()) {
			(per.getStaxE()).empiezaErrorRetenedor(
					(String) per.getValor("nifret"), ordenRetenedor + 1);
		}

		lista = calculo.getErrores(per);
		
		(per.getStaxE()).errorRetenido(lista,
				(String) per.getValor("nifper"), ordenRetenido + 1);
		lista=null;
	}
	
	@Override
	public void terminarDocumentoError(PerceptorBean per) {
		if (per.getStaxE() != null) {
			(per.getStaxE()).endDocument();
		}
	} 
	@Override
	public void terminaRetenedorError(PerceptorBean per) {
		if (per.getStaxE() != null) {
			(per.getStaxE()).endErrorRetenedor();
		}
	}

	/**
	 * Clears every field these methods reuse; without this, validaXmlEntradaStax on a bean with
	 * earlier errors would return false, and old readers or writers would be reused.
	 */
	@Override
	public void inicializaValidador(PerceptorBean per) {

		per.setStax(null);
		per.setStaxE(null);;
		per.setTenemosError(false);
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);
		per.setComprobandoSalida(false);
		per.setStaxReti(null);;
		per.setStaxReto(null);
		per.setFicheroSalida(null);
		per.setFicheroError(null);
		per.setNumRetenidos(0);
		per.setNuneroRetenedorese(0);
		per.setCuantosRetenidos(null);
		per.setNombreFicheroEntrada(null);

		
	}

	/**
	 * Holds the per-retenedor counts filled in by validaXmlEntradaParaCalculos; after
	 * inicializaValidador it is null until that runs.
	 */
	@Override
	public int[] getListaRetenidos(PerceptorBean per){
		return per.getCuantosRetenidos();
	}
	
	@Override
	public int getNumeroRetenedoresTotal(PerceptorBean per){
		return per.getNuneroRetenedorese();
	}	
	
	@Override
	public int getNumeroRetenidosTotal(PerceptorBean per){
		return per.getNumRetenidos();
	}

}
