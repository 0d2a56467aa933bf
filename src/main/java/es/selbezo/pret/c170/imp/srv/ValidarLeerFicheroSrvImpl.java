/*
 * Validates XML input against XSD schemas bundled on the classpath, counts the retenedores and
 * retenidos in an input file, and writes either an output XML document or an error XML document
 * into temp files. One instance carries state across calls: the current Validator, the output and
 * error files with their StAX writers, the error flags and counters, and the two readers used for
 * counting. Each validation entry point compiles a schema and builds a validator whose handler
 * streams each reported problem into the error file. It then runs that validator over
 * nombreFicheroEntrada. Generation nests empiezaDocumento, empiezaRetenedor, empiezaRetenido,
 * terminaRetenedor and terminarDocumento, or uses generarXML in one step, followed by ponerSello.
 * salidaXML then returns whichever file matches the flags, and inicializaValidador clears the
 * state for the next run.
 */
package es.selbezo.pret.c170.imp.srv;

import es.selbezo.pret.c170.api.bean.PerceptorBean;
import es.selbezo.pret.c170.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c170.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.util.Sello;
import es.selbezo.pret.c170.util.StaxEscribirError;
import es.selbezo.pret.c170.util.StaxEscribirFichero;
import es.selbezo.pret.c170.util.StaxLeerRetenedor;
import es.selbezo.pret.c170.util.StaxLeerRetenido;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.bind.ValidationEvent;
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
	
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	
	private File ficheroSalida = null;
	private File ficheroError = null;
	
	private StaxEscribirFichero stax = null;
	private StaxEscribirError	staxE = null;
	
	/**
	 * Set when a reader or file-access step fails; unlike errorImportacion it is cleared only by
	 * inicializaValidador, so one failure makes isOk and salidaXML report failure for the rest of
	 * the run.
	 */
	private boolean tenemosError = false;
	
	/**
	 * errorImportacion flags any schema or import problem in the current validation, while
	 * erroresImportacion counts only errors the handler wrote; validaXmlEntradaStax refuses to
	 * validate while the count is above zero.
	 */
	private boolean errorImportacion = false;
	private int erroresImportacion = 0;
	private Validator validator = null;
	/**
	 * True only while xmlCorrectoSalidaStax validates, so the handler can treat cvc-elt.1 messages
	 * differently from other errors.
	 */
	private boolean comprobandoSalida = false;
	
	private StaxLeerRetenido staxReti = null;
	private StaxLeerRetenedor staxReto = null;
	
	/**
	 * Filled by validaXmlEntradaParaCalculos: the total of retenidos, the number of retenedores,
	 * and the per-retenedor retenido counts indexed by retenedor position.
	 */
	private int   numRetenidos;
	private int	  nuneroRetenedorese;
	private int[] cuantosRetenidos;
	
	/**
	 * Either a path ending in .tmp, which is read as a file, or otherwise the XML text itself,
	 * which is validated from its bytes.
	 */
	private String nombreFicheroEntrada;
	
	/**
	 * Este método prepara el fichero en el que escribimos los errores xml (es según esquema)
	 */
	@Override
	public void crearValidadorXML(String salida, String errores, Schema schema) {
		
		try {
			// Temp files get prefix r170 and the caller's name as suffix, then are deleted at
			// once, so only the unique path is kept and the file starts absent.
			ficheroSalida = File.createTempFile("r170", salida);
			ficheroError  = File.createTempFile("r170", errores);
			System.out.println("CREAMOS FICHEROS " + ficheroSalida.getAbsolutePath() + " " + ficheroError.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(ficheroSalida.exists()){
        	ficheroSalida.delete();
        }
		if(ficheroError.exists()){
        	ficheroError.delete();
        }
		
		// 3. Get a validator from the schema.
        validator = schema.newValidator();
        
        // No se permite cargar DTD ni esquemas externos desde el documento validado
        try {
        	validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        	validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (SAXException e) {
        	e.printStackTrace();
        }
        
        // Estableces el gestor de errores que tendrá el validador.
        // En este caso creamos una clase implementarando la interfaz ErrorHandler y usamos el metodo set
        // Esta clase escribe cada error que encuentra en el fichero de salida
        
        validator.setErrorHandler(new ErrorHandler(){
            @Override
            public void fatalError(SAXParseException e) throws SAXException {
            	
            	// During output validation an error whose message starts with cvc-elt.1 only sets
            	// the flag; it is neither written nor counted, so erroresImportacion stays
            	// unchanged.
            	if (comprobandoSalida && e.getMessage().startsWith("cvc-elt.1")){
            		
            		errorImportacion = true;
            		
            	}else{
            	
	            	// The error writer is opened lazily on the first reported problem; later
	            	// problems append to the same document until terminaFicheroStaxError ends it.
	            	if(staxE == null){
	    				staxE = new StaxEscribirError();
	    				staxE.startDocument(ficheroError);
	    			}
	            	
	            	staxE.escribirErrorGeneral(e);
	
	            	errorImportacion = true;
	            	
	            	erroresImportacion++;
	            	
	            	// Ending the output writer here closes any document being generated as soon as
	            	// validation reports a problem.
	            	terminaFicheroStax();
            	}
            }

			@Override
			public void error(SAXParseException e) throws SAXException {
				// Handled exactly like fatalError; since the handler does not throw, the validator
				// can keep reporting further recoverable errors, each one written and counted.
				if (comprobandoSalida && e.getMessage().startsWith("cvc-elt.1")){
					
					errorImportacion = true;
				}else{
					
					if(staxE == null){
						staxE = new StaxEscribirError();
						staxE.startDocument(ficheroError);
					}
					staxE.escribirErrorGeneral(e);
					
					errorImportacion = true;
					
					erroresImportacion++;
					
					terminaFicheroStax();
				}
			}

			@Override
			public void warning(SAXParseException e) throws SAXException {
            	// los avisos se ignoran
            }
        });
	}
	
	/**
	 * Ends and drops the output writer only if it exists and has not finished, so repeated calls
	 * do nothing.
	 */
	public void terminaFicheroStax(){
		if(stax != null && !stax.isTerminado()){
			stax.endDocument();
			stax = null;
		}
	}
	
	public void terminaFicheroStaxError(){
		if(staxE != null && !staxE.isTerminado()){
			staxE.endDocument();
			staxE = null;
		}
	}
	
	/**
	 * Records a JAXB validation event at its locator's line and column, ends any output document
	 * and flags the run as failed, without incrementing erroresImportacion.
	 */
	protected void crearErrorGeneral(ValidationEvent event){
		
		if(staxE == null){
			staxE = new StaxEscribirError();
			staxE.startDocument(ficheroError);
		}
		staxE.escribirErrorImportacion(event.getLocator().getLineNumber(), event.getLocator().getColumnNumber(),  event.getMessage());
		terminaFicheroStax();
		errorImportacion = true;
	}
	
	@Override
	public boolean validaXmlSalidaStax(String ficheroXMLEntrada) throws SAXException{
		
		Schema schema =  null;
		
		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		
		// 2. Compile the schema. 
		URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c170/xml/xsd/AEATRetenciones2017S.xsd");
		// The schema is loaded and compiled on every call; a SAXException from newSchema leaves
		// this method before any state is reset.
		schema = sf.newSchema(resource);
		
		// Only the validation flags are reset here; tenemosError keeps its earlier value.
		this.errorImportacion = false;
		this.erroresImportacion = 0;
		nombreFicheroEntrada = ficheroXMLEntrada;
		
		// 4. Obtenemos el validador y ponemos el escribe errores, este validador escribirá en ficheroError
		crearValidadorXML("SRET2017.xml", "ERR2017.xml", schema);
		
		return xmlCorrectoSalidaStax();
	}
	
	@Override
	public boolean validaXmlEntradaStax(String ficheroXMLEntrada) throws SAXException{

		Schema schema =  null;
		
		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c170/xml/xsd/AEATRetenciones2017E.xsd");
		schema = sf.newSchema(resource);
		nombreFicheroEntrada = ficheroXMLEntrada;
		
		// A count left from an earlier validation stops here: the pending error document is ended
		// and false returned without validating the new input.
		if(erroresImportacion > 0){
			terminaFicheroStaxError();
			return false;
		}
		
		this.comprobandoSalida = false;
		this.errorImportacion = false;
		this.erroresImportacion = 0;
		
		// 4. Obtenemos el validador y ponemos el escribe errores, este validador escribirá en ficheroError
		crearValidadorXML("SRET2017.xml", "ERR2017.xml", schema);
		
		return xmlCorrectoEntradaStax(false);
	}
	
	@Override
	public void validaXmlEntradaParaCalculos(String ficheroXMLEntrada) {
		
		try{
			Schema schema =  null;
			
			// 1. Lookup a factory for the W3C XML Schema language
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			
			// 2. Compile the schema. 
			URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c170/xml/xsd/AEATRetenciones2017E.xsd");
			schema = sf.newSchema(resource);
			this.numRetenidos = 0;
			this.nuneroRetenedorese = 0;
			this.nombreFicheroEntrada = ficheroXMLEntrada;
			// Both names carry a timestamp suffix in the yyyyMMdd-HHmmss pattern, appended after
			// the random part of the temp file name.
			StringBuffer fileNameSalida = new StringBuffer("SRET2017-");
			StringBuffer fileNameErr    = new StringBuffer("ERR2017-");
			SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String date = formatFileName.format(new Date());
			fileNameSalida.append(date);
			fileNameErr.append(date);
			fileNameSalida.append(".xml");
			fileNameErr.append(".xml");
			
			// 4. Obtenemos el validador y ponemos el escribe errores, este validador escribirá en ficheroError
			crearValidadorXML(fileNameSalida.toString(), fileNameErr.toString(), schema);
			fileNameSalida = null;
			fileNameErr = null;
			
			// Counting runs only when validation passed; each pass opens its own stream, and each
			// reader gets a fresh one to read from.
			if(xmlCorrectoEntradaStax(true)){
				
				FileInputStream fisReto = null;
				FileInputStream fisReti = null;
				try {
					fisReto = new FileInputStream(new File(nombreFicheroEntrada));
					this.prepararReaderRetenedor(fisReto, null, false, false);
					
					// The retenedor count is the size of the list returned for index 0; a list of
					// two entries gives two retenedores and a two-slot cuantosRetenidos.
					this.nuneroRetenedorese = this.leeRetenedor(0).size();
					this.cuantosRetenidos = new int[nuneroRetenedorese];
					
					fisReto.close();
					fisReto = null;
					
					this.cerrarReaderRetenedor();
					
					fisReti = new FileInputStream(new File(nombreFicheroEntrada));
					this.prepararReaderRetenido(fisReti, null, false, false);

					int totalRetenidos = 0;
					int numReti = 0;
					// For each retenedor i the size of leeRetenido(i, 0) is stored; with sizes 3
					// and 2, cuantosRetenidos becomes {3, 2} and numRetenidos 5.
					for(int i = 0; i < nuneroRetenedorese; i++){
						numReti = this.leeRetenido(i, 0).size();
						totalRetenidos += numReti;
						cuantosRetenidos[i] = numReti; 
					}
					
					this.numRetenidos = totalRetenidos;
					
					fisReti.close();
					fisReti = null;
					
					this.cerrarReaderRetenido();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// A reader failure recorded during counting zeroes both totals, while cuantosRetenidos
			// keeps whatever was filled.
			if(tenemosError){
				numRetenidos = 0;
				nuneroRetenedorese = 0;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void cerrarReaderRetenedor(){
		// Closing and nulling the reader makes prepararReaderRetenedor build a fresh one on its
		// next call.
		if(this.staxReto != null){
			this.staxReto.cerrarReader();
			this.staxReto = null;
		}
	}
	
	@Override
	public void cerrarReaderRetenido(){
		if(this.staxReti != null){
			this.staxReti.cerrarReader();
			this.staxReti = null;
		}
	}
	
	@Override
	public ArrayList<String> leeRetenido(int indiceRetenedor, int indiceRetenido) {
		try {
			// readXml is driven by both indices, and the resulting list is returned as is, null
			// included.
			staxReti.readXml(indiceRetenedor, indiceRetenido);
			
			if(staxReti.getLista() == null){
				return null;
			}
			return staxReti.getLista();
			
		} catch (XMLStreamException e) {
			// A stream error is logged at its location in the error file and sets tenemosError;
			// the method then returns null, so callers must handle it.
			if(staxE == null){
				staxE = new StaxEscribirError();
				staxE.startDocument(ficheroError);
			}
			staxE.escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(),  e.getMessage());
			tenemosError = true;
		}
		
		return null;
	}

	@Override
	public ArrayList<String> leeRetenedor(int indiceRetenedor) {
		try {
			staxReto.readXml(indiceRetenedor);
			
			if(staxReto.getLista() == null){
				return null;
			}
			
			return staxReto.getLista();
		} catch (XMLStreamException e) {
			if(staxE == null){
				staxE = new StaxEscribirError();
				staxE.startDocument(ficheroError);
			}
			staxE.escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(),  e.getMessage());
			tenemosError = true;
		}
		return null;
	}
	
	@Override
	public void prepararReaderRetenido(FileInputStream fisReti, PerceptorBean modelo, boolean importarXML, boolean buscarRetenido){
		try {
			
			// An existing reader object is reused; crearXMLReader binds it to the new stream
			// before preparamosLectura, and that order holds for every stream.
			if(staxReti == null){
				staxReti = new StaxLeerRetenido();
			}
			
			staxReti.crearXMLReader(fisReti, modelo, importarXML, buscarRetenido);
			staxReti.preparamosLectura();
			
		} catch (XMLStreamException e) {
			
			if(staxE == null){
				staxE = new StaxEscribirError();
				staxE.startDocument(ficheroError);
			}
			
			staxE.escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(),  e.getMessage());
			tenemosError = true;
		}
	}
	
	@Override
	public void prepararReaderRetenedor(FileInputStream fisReto, PerceptorBean modelo, boolean importarXML, boolean buscarRetenedor){
		
		try {
			
			if(staxReto == null){
				staxReto = new StaxLeerRetenedor();
			}
			
			staxReto.crearXMLReader(fisReto, modelo, importarXML, buscarRetenedor);
			staxReto.preparamosLectura();
			
		} catch (XMLStreamException e) {
			
			if(staxE == null){
				staxE = new StaxEscribirError();
				staxE.startDocument(ficheroError);
			}
			
			staxE.escribirErrorImportacion(e.getLocation().getLineNumber(), e.getLocation().getColumnNumber(),  e.getMessage());
			tenemosError = true;
		}
	}
	
	@Override
	public boolean xmlCorrectoEntradaStax(boolean calculo){

		InputStream ruta = null;
		try {
			// Names ending in .tmp are opened as files; anything else is taken as the XML text
			// itself and read through getBytes in the platform default charset.
			if(nombreFicheroEntrada.endsWith(".tmp")){
				ruta = new FileInputStream(new File(nombreFicheroEntrada));
			}else{
				ruta = new ByteArrayInputStream(nombreFicheroEntrada.getBytes());
			}
			validaXML(ruta);
			
			// On failure the error document is ended so its file is complete before salidaXML
			// returns it.
			if(errorImportacion){
				ruta.close();
				terminaFicheroStaxError();
				ruta = null;
				return false;
			}else{
				ruta.close();
				ruta = null;
			}
			
			
		} catch (FileNotFoundException e) {
			// A missing file sets tenemosError rather than errorImportacion, and nothing is
			// written to the error file for it.
			System.out.println("No esiste fichero entrada: " + e.getMessage());
			tenemosError = true;
			
			try {
				if(ruta != null){
					ruta.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ruta = null;
			return false;
		} catch (IOException e) {
			System.out.println("IO EXCEPTION 2");
			e.printStackTrace();
			tenemosError = true;
			try {
				ruta.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ruta = null;
			return false;
		} 
		
		// Success also ends the error writer, which does nothing when no error was reported.
		terminaFicheroStaxError();			
		return true;
		
	}
	
	@Override
	public boolean xmlCorrectoSalidaStax(){
		
		// Set before validating so the handler applies its cvc-elt.1 rule, and cleared afterwards
		// on the normal and file-not-found paths.
		comprobandoSalida = true;
		InputStream ruta = null;
		
		try {
			if(nombreFicheroEntrada.endsWith(".tmp")){
				ruta = new FileInputStream(new File(nombreFicheroEntrada));
			}else{
				ruta = new ByteArrayInputStream(nombreFicheroEntrada.getBytes());
			}
			validaXML(ruta);
			
			comprobandoSalida = false;
			
			// Unlike the input check, a failure here leaves the error document open, so more
			// entries can still be appended.
			if(errorImportacion){
				ruta.close();
				ruta = null;
				return false;
			}else{
				ruta.close();
				ruta = null;
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("No esiste fichero entrada: " + e.getMessage());
			
			comprobandoSalida = false;
			tenemosError = true;
			
			try {
				if(ruta != null){
					ruta.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ruta = null;
			return false;
		} catch (IOException e) {
			System.out.println("IO EXCEPTION 4");
			e.printStackTrace();
			tenemosError = true;
			try {
				ruta.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ruta = null;
			return false;
		}
		
		terminaFicheroStaxError();
		return true;
		
	}
	
	/**
	 * Comprueba que el XML pasado es un fichero de retenciones válido
	 */
	@Override
	public void validaXML(InputStream fis) throws IOException{
		
		try {
			// 5. Check the document
			validator.validate(new SAXSource(new InputSource (fis)));
		} catch (SAXException e) {
			System.out.println("EXCEPTION EN VALIDAXML");
		}
	}

	@Override
	public File salidaXML(boolean errorPerceptor) {
		
		// Any of the three flags selects the error file and deletes the output file; otherwise the
		// error file is deleted and the output file returned.
		if(tenemosError || errorImportacion || errorPerceptor){
			if(ficheroSalida.exists()){
				System.out.println("BORRAMOS " + ficheroSalida.getAbsolutePath() + " " + ficheroSalida.delete());
	        	ficheroSalida.delete();
	        }
			return ficheroError;
		}else{
			if(ficheroError != null && ficheroError.exists()){
				System.out.println("BORRAMOS " + ficheroError.getAbsolutePath() + " " + ficheroError.delete());
	        	ficheroError.delete();
	        }
			return ficheroSalida;
		}
	}
	
	@Override
	public boolean isOk(){
		// Reporting failure also ends an open error document so its file is complete.
		if(tenemosError || errorImportacion){
			if(staxE != null){
				terminaFicheroStaxError();
			}
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public void generarXML(String nifRetenedor, String nombreRetenedor, String nombreRetenido, PerceptorBean modelo){
	
		
		// The three names are stored into the model under these keys before the writer reads it.
		modelo.setValor("APEPER", nombreRetenido);
		modelo.setValor("NIFRET", nifRetenedor);
		modelo.setValor("APERET", nombreRetenedor);
		
		try {
			ficheroSalida = File.createTempFile("genXMLr170", "SRET2017.xml");
			System.out.println("GENERARXML " + ficheroSalida.getAbsolutePath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(ficheroSalida.exists()){
        	ficheroSalida.delete();
        }
		
		// Writes one retenedor holding one retenido in strict start/end order; the seal is applied
		// only after endDocument has finished the file.
		stax = new StaxEscribirFichero();
		stax.startDocument(modelo, ficheroSalida);
		stax.startRetenedor();
		stax.escribirRetenido();
		stax.endRetenedor();
		stax.endDocument();
		
		ponerSello();
		stax = null;
		
	}
	
	@Override
	public void ponerSello(){
		try{
			// The seal is computed over the whole finished file, including the still-empty Sello
			// attribute, and then written into that file in place.
			FileInputStream fis = new FileInputStream(ficheroSalida);
			String sello = crearSello(fis);
			fis.close();
			fis = null;
			
			RandomAccessFile raf=new RandomAccessFile(ficheroSalida,"rw");
			// The seek offset is the first line's length plus the position just past Sello= on the
			// second line; a 40-character first line with Sello= at index 10 gives 40 + 10 + 6 =
			// 56.
			int primero = raf.readLine().length();
			int indexLine = raf.readLine().indexOf("Sello=");
			
			indexLine += "Sello=".length() + primero;
			
			raf.seek(indexLine);
			
			byte[] c1 = new byte[1];
			String s = null;
			// Bytes are read one at a time up to a double quote, so the seal is written starting
			// right after that quote, overwriting the bytes that follow.
			do{
				raf.read(c1, 0, 1);
				s = new String(c1);
			} while(!s.equals("\""));
			
			raf.write(sello.getBytes());
			raf.close();
			raf = null;
			sello = null;
			
		} catch(Exception e1) {
			System.out.println(e1.toString());
		}
		
	}
	
	
	public String crearSello(InputStream bys) throws IOException {
		// The stream is fed to the seal in 5 KiB chunks, passing only the bytes actually read on
		// each pass.
		byte[] datos = new byte[5 * 1024];
		
		Sello sello = new Sello();
		int leidos = 0;
		while((leidos = bys.read(datos)) != -1){
			sello.update(datos, 0, leidos);
		}
		datos = null;
		
		String cad = sello.sellar();
		// A literal M is appended to the value returned by sellar.
		cad += "M";
		sello = null;
		return cad;
	}
	
	@Override
	public void empiezaDocumento(PerceptorBean modelo){
		try {
			// Callers then nest empiezaRetenedor, empiezaRetenido and terminaRetenedor before
			// terminarDocumento, all on the writer opened here.
			ficheroSalida = File.createTempFile("genXMLr170", "SRET2017.xml");
			System.out.println("EMPIEZA DOCUMENTO " + ficheroSalida.getAbsolutePath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if(ficheroSalida.exists()){
        	ficheroSalida.delete();
        }
		
		stax = new StaxEscribirFichero();
		stax.startDocument(modelo, ficheroSalida);
	}
	
	@Override
	public void terminarDocumento(){
		// Requires empiezaDocumento first, since stax is null otherwise; unlike generarXML, no
		// seal is applied here.
		stax.endDocument();
	}
	
	@Override
	public void empiezaRetenedor(){
		stax.startRetenedor();
	}
	
	@Override
	public void terminaRetenedor(){
		stax.endRetenedor();
	}
	
	@Override
	public void empiezaRetenido(){
		stax.escribirRetenido();
	}
	
	@Override
	public void empiezaDocumentoError(){
		
		// Switching to error output ends any open output writer and deletes the partial output
		// file.
		if(ficheroSalida.exists()){
			if(stax != null){
				stax.endDocument();
				stax = null;
			}
        	ficheroSalida.delete();
        }
		
		// A new error file is created only when no error writer is open, so an existing error
		// document keeps receiving entries.
		if(staxE == null){
			try {
				ficheroError = File.createTempFile("genXMLr170", "ERR2017.xml");
				System.out.println("EMPIEZA DOCUMENTO ERROR " + ficheroError.getAbsolutePath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(ficheroError.exists()){
				ficheroError.delete();
			}
			staxE = new StaxEscribirError();
			staxE.startDocument(ficheroError);
		}
	}
	
	@Override
	public void crearFicheroErrorRetenidoSTAX(CalculoRetencionesSrv calculo, PerceptorBean modelo, int ordenRetenedor, int ordenRetenido){
				
		if(staxE == null){
			staxE = new StaxEscribirError();
			staxE.startDocument(ficheroError);
		}
		
		// Error and retenedor sections are opened once and reused, so consecutive retenidos share
		// one retenedor section until terminaRetenedorError.
		if(!staxE.isEmpezadoErrorNormal()){
			staxE.empiezaErrorNormal();
		}
		
		if(!staxE.isEmpezadoRetenedor()){
			// Positions are written one-based: ordenRetenedor 0 is written as 1, and ordenRetenido
			// 2 as 3.
			staxE.empiezaErrorRetenedor((String)modelo.getValor("NIFRET"), ordenRetenedor + 1);
		}
		
		staxE.errorRetenido(calculo.getErrores(modelo), (String)modelo.getValor("NIFPER"), ordenRetenido + 1);
		
	}
	
	@Override
	public void terminarDocumentoError(){
		if(staxE != null){
			staxE.endDocument();
		}
	}
	
	@Override
	public void terminaRetenedorError(){
		if(staxE != null){
			staxE.endErrorRetenedor();
		}
	}
	
	@Override
	public void inicializaValidador(){
		// Drops every writer, reader, file reference and counter without ending or closing any of
		// them.
		stax = null;
		staxE = null;
		tenemosError = false;
		errorImportacion = false;
		erroresImportacion = 0;
		comprobandoSalida = false;
		staxReti = null;
		staxReto = null;
		ficheroSalida = null;
		ficheroError  = null;
		validator = null;
		numRetenidos = 0;
		nuneroRetenedorese = 0;
		cuantosRetenidos = null;
		nombreFicheroEntrada = null;
	}

	@Override
	public int[] getListaRetenidos() {
		// Returns the array itself, which stays null until validaXmlEntradaParaCalculos reaches
		// its counting step.
		return cuantosRetenidos;
	}

	@Override
	public int getNumeroRetenedoresTotal() {
		return nuneroRetenedorese;
	}

	@Override
	public int getNumeroRetenidosTotal() {
		return numRetenidos;
	}
}
