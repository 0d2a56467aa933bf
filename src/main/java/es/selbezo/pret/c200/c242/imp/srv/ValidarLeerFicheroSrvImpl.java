/*
 * Validates XML retention files against bundled XSD schemas, counts their withholders and the
 * withheld persons under each, writes output XML with a seal, and writes an error XML file. Every
 * method keeps its state in the PerceptorBean it is given: error flags, the output and error
 * writers, the two stream readers, temp files and counts. The schema validator's error handler
 * writes into that same bean, so the outcome of validation is read from the bean's flags and not
 * from what validate returns. Call inicializaValidador before reusing a bean, then a validation
 * method, then isOk or salidaXML to pick the result file.
 */
package es.selbezo.pret.c200.c242.imp.srv;

import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.c242.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.c242.api.srv.ValidarLeerFicheroSrv;
import es.selbezo.pret.c200.c242.util.EscribirFicheroError;
import es.selbezo.pret.c200.c242.util.EscribirFicheroSalida;
import es.selbezo.pret.c200.c242.util.LeeRetenedor;
import es.selbezo.pret.c200.c242.util.LeeRetenido;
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

public class ValidarLeerFicheroSrvImpl implements ValidarLeerFicheroSrv {
	private static final long serialVersionUID = 1L;


	/**
	 * Holds the same URI as XMLConstants.W3C_XML_SCHEMA_NS_URI and selects the W3C XML Schema
	 * factory.
	 */
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Messages are logged under PerceptorBeanImpl's logger name, not under this class.
	 */
	private Logger getLog(){
		return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

	/**
	 * Reserves fresh temp paths for output and errors and installs the error handler that records
	 * validation problems in the bean.
	 */
	private void crearValidadorXML (final String salida,final  String errores, final PerceptorBean per, final Validator validator){
		try {
			// createTempFile makes each file to get a unique name, for example
			// r242<random>SRET2024.xml. The delete below removes it, so only the path is kept.
			per.setFicheroSalida(File.createTempFile("r242", salida));
			per.setFicheroError(File.createTempFile("r242", errores));
		} catch (final IOException e) {
			getLog().severe(e.getMessage());
		}

		if (per.getFicheroSalida().exists()){
			per.getFicheroSalida().delete();
		}
		if (per.getFicheroError().exists()){
			per.getFicheroError().delete();
		}
		// Non-fatal errors and fatal errors are handled alike; warnings are ignored. Each one
		// counted raises erroresImportacion by one, which validaXmlEntradaStax later checks.
		validator.setErrorHandler(new ErrorHandler() {

			@Override
			public void fatalError(final SAXParseException arg0) throws SAXException {
				// While checking output, messages starting with cvc-elt.1 only set the error flag
				// and write nothing to the error file.
				if ( per.isComprobandoSalida()  && arg0.getMessage().startsWith("cvc-elt.1")){
					per.setErrorImportacion(true);
				}else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(arg0);
					per.setErrorImportacion(true);
					final int erroresNuevos = per.getErroresImportacion()+1;
					per.setErroresImportacion( erroresNuevos);
					// Ends the output writer (getStax), not the error writer, so a document being
					// written is closed once an error is found.
					terminaFicheroStax(per);
				}
			}

			@Override
			public void error(final SAXParseException arg0) throws SAXException {
				if ( per.isComprobandoSalida()  && arg0.getMessage().startsWith("cvc-elt.1")){
					per.setErrorImportacion(true);
				}else {
					crearStaxError(per);
					per.getStaxE().escribirErrorGeneral(arg0);
					per.setErrorImportacion(true);
					final int erroresNuevos = per.getErroresImportacion()+1;
					per.setErroresImportacion( erroresNuevos);
					terminaFicheroStax(per);
				}
			}

			@Override
			public void warning(final SAXParseException arg0) throws SAXException {
			}

		});
	}

	/**
	 * Opens the error writer lazily, the first time any error is reported. Later calls reuse it,
	 * so all errors go into one document.
	 */
	private void crearStaxError(final PerceptorBean per) {
		if( per.getStaxE() == null){
			per.setStaxE(new EscribirFicheroError());
			per.getStaxE().startDocument(per.getFicheroError());
		}
	}

	/**
	 * The writer is set to null after ending so that a second call, or an isTerminado writer, does
	 * nothing.
	 */
	public void terminaFicheroStax(final PerceptorBean per){
		if ( per.getStax() != null && !per.getStax().isTerminado()){
			per.getStax().endDocument();
			per.setStax( null);
		}
	}

	public void terminaFicheroStaxError(final PerceptorBean per) {
		if (per.getStaxE() != null && !per.getStaxE().isTerminado()) {
			per.getStaxE().endDocument();
			per.setStaxE( null);
		}
	}

	@Override
	public boolean validaXmlSalidaStax(final String ficheroXMLEntrada, final PerceptorBean per) throws SAXException {
		// External schema and DTD fetching and DOCTYPE declarations are turned off, so only the
		// bundled schema on the classpath drives validation.
		final SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		final URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2024S.xsd");
		final Schema schema = sf.newSchema(resource);
		// Error state is reset here, unlike the input check, which first looks at the count left
		// over from earlier calls.
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		final Validator validator = schema.newValidator();
		crearValidadorXML("SRET2024.xml", "ERR2024.xml", per, validator);
		return xmlCorrectoSalidaStax(per, validator);
	}

	@Override
	public boolean validaXmlEntradaStax(final String ficheroXMLEntrada, final PerceptorBean per) throws SAXException	{
		final SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		final URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2024E.xsd");
		final Schema schema = sf.newSchema(resource);
		per.setNombreFicheroEntrada(ficheroXMLEntrada);

		// The count is read before the reset below, so errors counted by an earlier call end this
		// check without validating the file again.
		if ( per.getErroresImportacion() > 0 ){
			// ya hay errores de importacion pendientes
			terminaFicheroStaxError(per);
			return false;
		}

		per.setComprobandoSalida(false);
		per.setErrorImportacion(false);
		per.setErroresImportacion(0);
		final Validator validator = schema.newValidator();
		crearValidadorXML("SRET2024.xml", "ERR2024.xml", per, validator);
		return xmlCorrectoEntradaStax(false, per, validator);
	}

	@Override
	public void validaXmlEntradaParaCalculos(final String ficheroXMLEntrada, final PerceptorBean per) {
		int numR = 0;

		try{
			final SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			sf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			final URL resource = this.getClass().getClassLoader().getResource("es/selbezo/pret/c200/xml/xsd/AEATRetenciones2024E.xsd");
			final Schema schema = sf.newSchema(resource);
			per.setNumRetenidos(0);
			per.setNuneroRetenedorese(0);
			per.setNombreFicheroEntrada(ficheroXMLEntrada);

			// Names get the current time formatted as yyyyMMdd-HHmmss, for example
			// SRET2024-<time>.xml, so runs made in different seconds do not share a suffix.
			StringBuilder fileNameSalida = new StringBuilder("SRET2024-");
			StringBuilder fileNameErr = new StringBuilder("ERR2024-");

			final SimpleDateFormat formatFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
			final String date = formatFileName.format(new Date());
			fileNameSalida.append(date);
			fileNameErr.append(date);

			fileNameSalida.append(".xml");
			fileNameErr.append(".xml");
			final Validator validator = schema.newValidator();
			crearValidadorXML(fileNameSalida.toString(), fileNameErr.toString(), per, validator);
			fileNameSalida = null;
			fileNameErr = null;
			// After the file passes validation it is read twice with fresh streams: once to count
			// withholders, once to count the persons under each.
			if ( xmlCorrectoEntradaStax(true, per, validator)){

				FileInputStream fisReto = null;
				FileInputStream fisReti = null;
				try {
					fisReto = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenedor(fisReto, per, false, false, true);
					// nro de retenedores,
					numR = leeRetenedor(0,per).size();
					per.setNuneroRetenedorese(numR);
					final int [] miCuantosRetenidos = new int[numR];
					fisReto.close();
					fisReto = null;
					cerrarReaderRetenedor(per);

					fisReti = new FileInputStream(new File(per.getNombreFicheroEntrada()));
					prepararReaderRetenido(fisReti, per, false, false, true);

					int totalRetenidos = 0;
					int numReti = 0;

					// For each withholder i the list size is stored in slot i and added to the
					// total. For example, sizes 3 and 5 give {3, 5} and a total of 8.
					for (int i= 0; i< numR; i++ ){
						numReti = leeRetenido(i,0, per).size();
						totalRetenidos = totalRetenidos + numReti;
						miCuantosRetenidos[i] = numReti;
					}
					per.setCuantosRetenidos(miCuantosRetenidos);
					per.setNumRetenidos(totalRetenidos);
					fisReti.close();
					fisReti = null;
					cerrarReaderRetenido(per);

				} catch (final FileNotFoundException e) {
					getLog().severe(e.getMessage());
				}
			}

			// A read error during the counting passes sets both totals back to zero. The
			// per-withholder array set above is kept.
			if ( per.isTenemosError()){
				per.setNumRetenidos(0);
				per.setNuneroRetenedorese(0);
			}
		} catch (final Exception e) {
			getLog().severe(e.getMessage());
		}
	}

	@Override
	public void cerrarReaderRetenedor(final PerceptorBean per) {
		if(per.getStaxReto() != null){
			per.getStaxReto().cerrarReader();
			per.setStaxReto( null ) ;
		}
	}

	@Override
	public void cerrarReaderRetenido(final PerceptorBean per) {
		if (per.getStaxReti() != null) {
			per.getStaxReti().cerrarReader();
			per.setStaxReti( null);
		}
	}

	@Override
	public List<String> leeRetenido(final int indiceRetenedor, final int indiceRetenido, final PerceptorBean per) {
		try {
			per.getStaxReti().readXml(indiceRetenedor,indiceRetenido);
			if (per.getStaxReti().getLista() == null){
				return null;
			} else{
				return per.getStaxReti().getLista();
			}
		} catch (final XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(),
					e.getLocation().getColumnNumber(),
					e.getMessage());

			per.setTenemosError(true);
			return null;
		}
	}

	@Override
	public List<String> leeRetenedor(int indiceRetenedor, PerceptorBean per) {
		try {
			per.getStaxReto().readXml(indiceRetenedor);
			if (per.getStaxReto().getLista() == null){
				return null;
			} else{
				return per.getStaxReto().getLista();
			}
		} catch (final XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(),
					e.getLocation().getColumnNumber(),
					e.getMessage());
			per.setTenemosError(true);
			return null;
		}
	}

	@Override
	public void prepararReaderRetenido(final FileInputStream fisReti, final PerceptorBean per, final boolean importarXML, final boolean buscarRetenido, final boolean soloLeer) {
		try {
			if ( per.getStaxReti() == null ){
				per.setStaxReti(new LeeRetenido());
			}
			per.getStaxReti().crearXMLReader(fisReti,per, importarXML, buscarRetenido, soloLeer);
			per.getStaxReti().preparamosLectura();

		} catch (final XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(),
					e.getLocation().getColumnNumber(),
					e.getMessage());
			per.setTenemosError(true);
		}
	}

	@Override
	public void prepararReaderRetenedor(final FileInputStream fisReto, final PerceptorBean per, final boolean importarXML, final boolean buscarRetenedor, final boolean soloLeer) {
		try {
			if ( per.getStaxReto() == null ){
				per.setStaxReto(new LeeRetenedor());
			}
			per.getStaxReto().crearXMLReader(fisReto,per, importarXML, buscarRetenedor, soloLeer);
			per.getStaxReto().preparamosLectura();
		} catch (final XMLStreamException e) {
			crearStaxError(per);
			per.getStaxE().escribirErrorImportacion(e.getLocation().getLineNumber(),
					e.getLocation().getColumnNumber(),
					e.getMessage());
			per.setTenemosError(true);
		}
	}

	@Override
	public boolean xmlCorrectoEntradaStax(final boolean calculo, final PerceptorBean per, final Validator validator){
		InputStream ruta = null;

		try {
			if(per.getNombreFicheroEntrada().endsWith(".tmp")){
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			}else{
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());
			}
			try {
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (final SAXException e) {
				getLog().severe("ERROR DE ESQUEMA " + e.getMessage());
			}
			// On failure the error document is ended so the error file holds a complete document.
			if ( per.isErrorImportacion()){
				ruta.close();
				terminaFicheroStaxError(per);
				ruta = null;
				return false;
			}
			ruta.close();
			ruta = null;
		} catch (final FileNotFoundException e) {
			getLog().severe("No esiste fichero entrada:"+ e.getMessage());
			per.setTenemosError(true);
			try {
				if(ruta != null){
					ruta.close();
				}
			} catch (final IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		} catch (final IOException e) {
			getLog().severe("IO EXCEPTION 2");
			getLog().severe(e.getMessage());

			per.setTenemosError(true);
			try {
				ruta.close();
			} catch (final IOException e1) {
				getLog().severe(e1.getMessage());
			}
			ruta = null;
			return false;
		}
		// The error writer is ended on success too, in case a read or prepare step had opened it.
		terminaFicheroStaxError(per);
		return true;
	}

	@Override
	public boolean xmlCorrectoSalidaStax(final PerceptorBean per, final Validator validator)
	{
		// This flag makes the handler ignore cvc-elt.1 messages; it is turned back off once
		// validation returns.
		per.setComprobandoSalida(true);
		InputStream ruta = null;
		try {
			if(per.getNombreFicheroEntrada().endsWith(".tmp")){
				ruta = new FileInputStream(new File(per.getNombreFicheroEntrada()));
			}else{
				ruta = new ByteArrayInputStream(per.getNombreFicheroEntrada().getBytes());
			}
			try {
				validator.validate(new SAXSource(new InputSource(ruta)));
			} catch (final SAXException e) {
				getLog().severe("ERROR VALIDATOR " + e.getMessage());
			}
			per.setComprobandoSalida(false);
			if ( per.isErrorImportacion()){
				ruta.close();
				ruta = null;
				return false;
			}
			ruta.close();
			ruta = null;
		} catch (final FileNotFoundException e) {
			getLog().severe("No esiste fichero entrada: "+ e.getMessage());
			per.setComprobandoSalida(false);
			per.setTenemosError(true);
			try {
				if(ruta != null ){
					ruta.close();
				}
			} catch (final IOException e1) {
				getLog().severe( e1.getMessage() );
			}
			ruta = null;
			return false;
		} catch (final IOException e) {
			getLog().severe("IO EXCEPTION 4");
			getLog().severe(e.getMessage());

			per.setTenemosError(true);

			try {
				ruta.close();
			} catch (final IOException e1) {
				getLog().severe( e1.getMessage());
			}

			ruta = null;
			return false;
		}
		terminaFicheroStaxError(per);
		return true;
	}

	@Override
	public File salidaXML(final boolean errorPerceptor, final PerceptorBean per){
		// Any error flag, or the caller's errorPerceptor, selects the error file and removes the
		// output file. Otherwise the error file is removed and the output file is returned.
		if ( per.isTenemosError() || per.isErrorImportacion() || errorPerceptor  ){
			// se devuelve el fichero de errores
			if ( per.getFicheroSalida().exists()){
				per.getFicheroSalida().delete();
			}
			return per.getFicheroError();
		}else {
			if (per.getFicheroError()!=null && per.getFicheroError().exists()){
				per.getFicheroError().delete();
			}
			return per.getFicheroSalida();
		}
	}

	@Override
	public boolean isOk(final PerceptorBean per) {
		// On failure the error document is ended before returning, so the file it points to is
		// complete.
		if(per.isTenemosError() || per.isErrorImportacion() ){
			if(per.getStaxE() != null){
				terminaFicheroStaxError(per);
			}
			return false;
		}
		return true;
	}

	@Override
	public void generarXML( final String nifRetenedor, final String nombreRetenedor, final String nombreRetenido, final PerceptorBean per){
		// These keys are read by the output writer; crearFicheroErrorRetenidoSTAX also reads
		// nifret.
		per.setValor("apeper", nombreRetenido);
		per.setValor("nifret", nifRetenedor);
		per.setValor("aperet", nombreRetenedor);

		try {
			per.setFicheroSalida(File.createTempFile("genXMLr242", "SRET2024.xml"));
		} catch (final IOException e1) {
			getLog().severe(e1.getMessage());
		}

		if (per.getFicheroSalida().exists()){
			per.getFicheroSalida().delete();
		}
		// Writes a document with one withholder and one withheld person, in the order
		// empiezaDocumento through terminarDocumento would use. The seal is added only after the
		// document is ended.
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
	public void ponerSello( final PerceptorBean per) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(per.getFicheroSalida());
			final String sello = crearSello(fis);
			RandomAccessFile raf = new RandomAccessFile(per.getFicheroSalida(), "rw");
			// The offset adds the first line's length to the index after Sello= in the second
			// line. For example, a 38-character first line and Sello= at index 10 give a seek to
			// 38 + 10 + 6 = 54.
			final int primero = raf.readLine().length();
			final String line = raf.readLine();
			int indexLine = line.indexOf("Sello=");
			indexLine += "Sello=".length() + primero;
			raf.seek(indexLine);
			String s;
			byte[] c1 = new byte[1];
			// avanza hasta la comilla de apertura del valor del sello
			do
			{
				raf.read(c1, 0, 1);
				s = new String(c1);
			}
			while(!"\"".equals(s));
			// Overwrites the bytes that follow the quote, so the placeholder there is replaced and
			// the file length does not change.
			raf.write(sello.getBytes());
			raf.close();
			raf = null;
			s = null;
			c1 = null;

		} catch (final Exception e1) {
			getLog().severe(e1.getMessage());
		} finally{
			if(fis != null){
				try {
					fis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Feeds the stream to Sello in chunks of 5120 bytes until end of stream, then appends M to the
	 * sealed string.
	 */
	public String crearSello(final InputStream bys) throws IOException {

		byte[] datos = new byte[5* 1024];
		int leidos;
		Sello sello = new Sello();
		while((leidos = bys.read(datos)) != -1)
		{
			sello.update(datos, 0, leidos);
		}
		datos = null;

		String cad = sello.sellar();
		cad = cad + "M";
		sello = null;
		return cad;
	}

	@Override
	public void empiezaDocumento(final PerceptorBean per){
		per.setStax(new EscribirFicheroSalida());
		per.getStax().startDocument(per);
	}

	@Override
	public void terminarDocumento(final PerceptorBean per) {
		per.getStax().endDocument();
	}

	@Override
	public void empiezaRetenedor(final PerceptorBean per){
		per.getStax().startRetenedor();
	}

	@Override
	public void terminaRetenedor(final PerceptorBean per){
		per.getStax().endRetenedor();
	}

	@Override
	public void empiezaRetenido(final PerceptorBean per){
		per.getStax().escribirRetenido();
	}

	@Override
	public void empiezaDocumentoError(final PerceptorBean per) {
		if(per.getFicheroSalida().exists()){
			if ( per.getStax() != null ){
				per.getStax().endDocument();
				per.setStax( null);
			}
			per.getFicheroSalida().delete();
		}
		crearStaxError(per);
	}

	@Override
	public void crearFicheroErrorRetenidoSTAX(final CalculoRetencionesSrv calculo, final PerceptorBean per, final int ordenRetenedor, final int ordenRetenido) {
		crearStaxError(per);
		List<ErrorValidacionBean> lista;
		if ( ! per.getStaxE().isEmpezadoErrorNormal()){
			per.getStaxE().empiezaErrorNormal();
		}
		if ( !per.getStaxE().isEmpezadoRetenedor() ){
			// Indexes are zero-based here and written one-based, so ordenRetenedor 0 becomes 1.
			per.getStaxE().empiezaErrorRetenedor((String)per.getValor("nifret"), ordenRetenedor + 1);
		}
		lista = calculo.getErrores(per);
		per.getStaxE().errorRetenido(lista, (String)per.getValor("nifper"), ordenRetenido +1);
		lista = null;

	}

	@Override
	public void terminarDocumentoError(final PerceptorBean per) {
		// Unlike terminaFicheroStaxError, the writer is not set to null and isTerminado is not
		// checked.
		if (per.getStaxE() != null){
			per.getStaxE().endDocument();
		}
	}

	@Override
	public void terminaRetenedorError(final PerceptorBean per) {
		// Closes the current withholder block so the next error opens a new one.
		if (per.getStaxE() != null){
			per.getStaxE().endErrorRetenedor();
		}
	}

	@Override
	public void inicializaValidador(final PerceptorBean per){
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
	public int[] getListaRetenidos(final PerceptorBean per) {
		return per.getCuantosRetenidos();
	}

	@Override
	public int getNumeroRetenedoresTotal(final PerceptorBean per){
		return per.getNuneroRetenedorese();
	}

	@Override
	public int getNumeroRetenidosTotal(final PerceptorBean per){
		return per.getNumRetenidos();
	}
}
