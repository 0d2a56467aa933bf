/*
 * Reads a withholding XML file with a StAX pull reader in one of two modes. In list mode the whole
 * document is scanned, and the Nif and ApellidosNombre of each Retenedor, or only of the one at
 * the requested index, are collected into a list that getLista returns as text. In model mode each
 * readXml call moves the shared reader forward to the end of the Retenedor at the requested index
 * and copies its Nif and name into the PerceptorBean under "nifret" and "aperet". Callers create
 * the reader, reset the counter with preparamosLectura, read, and then close with cerrarReader.
 */
package es.selbezo.pret.c200.c210.util;

import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.staxi.ILeeRetenedor;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.NombreNif;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Lee los datos de los retenedores de un fichero XML.
 */
public class LeeRetenedor implements ILeeRetenedor {

	private static final long serialVersionUID = 1L;

	/**
	 * Only these element names take part in parsing; any other local name maps to null through the
	 * HashMap lookup and is ignored.
	 */
	private enum Element {
		NIF, 
		APELLIDOSNOMBRE, 
		RETENEDOR,
		AEATRETENCIONESENTRADA2021,
		AEATRETENCIONESSALIDA2021,
		IDDOC,
		CODMODELO,
		EJERCICIO,
		RETENIDO
	}
	
	private XMLInputFactory factory = null;
	/**
	 * Filled once in the constructor; startElement and ended both resolve names here, so a new
	 * element must be added to both the enum and this map before it is seen.
	 */
	private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();
	private StringBuilder currentText;
	/**
	 * Set on every start and end tag; processText appends text only while it is non-null.
	 */
	private Element currentElement;
	private PerceptorBean modelo = null;
	/** Control para determinar el indice */
	int indiceRetenedorLeido = -1;
	/** El indice a leer */
	int indiceRetenedorALeer;
	/** Almacena la lista de nifs y apellidos */
	private ArrayList<NombreNif> lista = null;
	/** Retenedor que estamos leyendo */
	private NombreNif retenedor;

	/** Indicamos que estamos en la sección de <Retenedor></> */
	boolean estamosRetenedor = false;
	/** Sin uso */
	String nif;
	
	/** Lee el fichero */
	XMLStreamReader xmlReader = null;
	/** Importamos fichero: los datos ya estan rellenos en el modelo y se mantienen */
	boolean importarXML = false;
	
	/** Indicamos si tenemos que buscar al retenedor al recuperarlo o traer todos */
	boolean buscarRetenedor = false;
	
	/** Solo se leen los nombres y nifs de los retenedores en la lista */
	boolean soloLeer = false;

	public LeeRetenedor() {
		nameToTypeMapping.put("Nif", Element.NIF);
		nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
		nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
		nameToTypeMapping.put("IdDoc", Element.IDDOC);
		nameToTypeMapping.put("AEATRetencionesEntrada2021", Element.AEATRETENCIONESENTRADA2021);
		nameToTypeMapping.put("AEATRetencionesSalida2021", Element.AEATRETENCIONESSALIDA2021);
		nameToTypeMapping.put("CodModelo", Element.CODMODELO);
		nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
		nameToTypeMapping.put("Retenido", Element.RETENIDO);
	}
	

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.staxi.ILeeRetenedor#preparamosLectura()
	 */
	@Override
	public void preparamosLectura() {
		// Must run before reading from the start of a file: the first Retenedor start tag raises
		// the counter from -1 to 0, which matches requested index 0.
		this.indiceRetenedorLeido = -1;
	}
	
	/**
	 * Creacion del lector
	 * 
	 * @param input
	 * @param modelo
	 * @param importarXML
	 * @param buscarRetenedor
	 * @param soloLeer
	 * @throws XMLStreamException 
	 */
	@Override
	public void crearXMLReader(FileInputStream input, PerceptorBean modelo, boolean importarXML, boolean buscarRetenedor, boolean soloLeer) throws XMLStreamException {
	 	// The factory is built once and reused until cerrarReader drops it; external entities and
	 	// DTDs are switched off so the parser does not resolve them.
	 	if ( factory == null ){
			this.factory = XMLInputFactory.newInstance();
			this.factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			this.factory.setProperty("javax.xml.stream.supportDTD", false);
	 	}
	 	// An existing reader is kept, so a second call on the same object goes on reading the
	 	// earlier stream and ignores the new input; cerrarReader must run before another file is
	 	// given.
	 	if ( this.xmlReader == null ){
	 		this.xmlReader = this.factory.createXMLStreamReader( input );
	 	}
		this.modelo = modelo;
		this.importarXML = importarXML;
		this.buscarRetenedor = buscarRetenedor;
		this.soloLeer = soloLeer;
	}
	
	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.staxi.ILeeRetenedor#cerrarReader()
	 */
	@Override
	public void cerrarReader()  {
		// Clears the list, reader, model and factory so the next crearXMLReader starts fresh; a
		// failure while closing the reader is logged, not thrown.
		try {
			if ( this.lista != null ){
				this.lista = null;
			}
			if ( this.xmlReader != null ){
				this.xmlReader.close();
				this.xmlReader = null;
			}
			this.modelo = null;
			this.factory = null;
		} catch (XMLStreamException e) {
			this.getLog().severe(e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.staxi.ILeeRetenedor#readXml(int)
	 */
	@Override
	public void readXml(int indiceRetenedorALeer) throws XMLStreamException {
		// Resumes wherever the previous call stopped. In model mode it returns as soon as ended
		// reports that the target Retenedor has closed; in list mode ended never returns true, so
		// the loop runs to the end of the document. Example: readXml(1) after preparamosLectura
		// passes the first Retenedor (index 0) and stops after the second.
		this.indiceRetenedorALeer = indiceRetenedorALeer;
		while ( xmlReader.hasNext()) {
			int eventType = xmlReader.next();
			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				startElement( xmlReader.getLocalName() );
				break;
			case XMLStreamConstants.END_ELEMENT:
				boolean terminado = ended( xmlReader.getLocalName() );
				if ( terminado ){
					return;
				}
				break;
			case XMLStreamConstants.CHARACTERS:
				processText( xmlReader.getText() );
				break;
			}
		}
	}

	/**
	 * Each start tag gets a fresh text buffer, so text from an earlier element is not carried into
	 * this one.
	 */
	private void startElement(String localName) throws XMLStreamException {
		this.currentElement = this.nameToTypeMapping.get(localName);
		currentText = new StringBuilder(256);
		// The IdDoc header and its children return early, so they never change the section flags
		// or the counter.
		if ( this.currentElement == Element.IDDOC || this.currentElement == Element.CODMODELO || this.currentElement == Element.EJERCICIO ) {
			return;
		}
		
		// In list mode the root element starts a new empty list and discards any earlier one. Each
		// Retenedor begins a new NombreNif, and the counter moves only when a single retenedor is
		// being searched for.
		if ( this.soloLeer ){
			if ( this.currentElement == Element.AEATRETENCIONESENTRADA2021 ){
				this.lista = new ArrayList<NombreNif>();
				this.estamosRetenedor = false;
			}
			if ( this.currentElement == Element.AEATRETENCIONESSALIDA2021 ){
				this.lista = new ArrayList<NombreNif>();
				this.estamosRetenedor = false;
			}
			if ( this.currentElement == Element.RETENEDOR) {
				if ( this.buscarRetenedor ){
				   this.indiceRetenedorLeido++;
				}
				this.estamosRetenedor = true;
				this.retenedor = new NombreNif();
				return;
			}
			// A Retenido ends the retenedor section, so the Nif and ApellidosNombre inside it are
			// not taken as the retenedor's.
			if ( this.currentElement == Element.RETENIDO ){
				this.estamosRetenedor = false;
				return;
			}
		}else{
			// In model mode the model is cleared at every Retenedor, including those before the
			// target, and the counter always advances.
			if ( this.currentElement == Element.RETENEDOR) {
				this.modelo.borraDatos();
				this.indiceRetenedorLeido++;
				this.estamosRetenedor = true;
				return;
			}
			if ( this.currentElement == Element.RETENIDO ){
				this.estamosRetenedor = false;
				return;
			}
		}
	}

	/**
	 * Returns true only in model mode, at the closing tag of the requested Retenedor; readXml uses
	 * this as its signal to stop.
	 */
	private boolean ended(String localName) {
		this.currentElement = this.nameToTypeMapping.get(localName);
		if (this.currentElement != null) {
			if ( this.currentElement == Element.AEATRETENCIONESENTRADA2021 || this.currentElement == Element.IDDOC || this.currentElement == Element.CODMODELO || this.currentElement == Element.EJERCICIO ) {
				return false;
			}
			if ( this.soloLeer ){
				// In list mode only the Retenedor, Nif and ApellidosNombre end tags go on; every
				// other end tag is ignored.
				if ( "Retenedor".equalsIgnoreCase(this.currentElement.toString()) ||
				     "Nif".equalsIgnoreCase(this.currentElement.toString()) ||
				     "ApellidosNombre".equalsIgnoreCase(this.currentElement.toString()) ){
				}else{
					return false;
				}
				switch (this.currentElement) {
				   case NIF:
					   if ( this.estamosRetenedor  ){
						  this.retenedor.setNif( currentText.toString() );
					   }
					   break;
				   case APELLIDOSNOMBRE:
					   if ( this.estamosRetenedor  ){
						  this.retenedor.setNombre( currentText.toString() );
					   }
					   break;
				   case RETENEDOR:
					   // With buscarRetenedor only the retenedor whose counted index equals the
					   // requested one is kept; without it every retenedor is added, in document
					   // order.
					   if ( this.buscarRetenedor && this.indiceRetenedorALeer == this.indiceRetenedorLeido ){
						   this.lista.add( this.retenedor );	
					   }else if ( ! this.buscarRetenedor ){
						   this.lista.add( this.retenedor );		
					   }
					   retenedor = null;
					   this.estamosRetenedor = false;	
					   break;
				}
			}else{
				// Tags of retenedores other than the requested one are skipped, so the model keeps
				// what borraDatos left.
				if ( this.indiceRetenedorALeer != this.indiceRetenedorLeido ){
					return false;
				}
				switch (this.currentElement) {
				   case NIF:
					   if ( this.estamosRetenedor  ){
						   // When importing, the value already held in the model is written back
						   // instead of the text read from the file.
						   if ( ! this.importarXML ){
						      this.modelo.setValor("nifret", currentText.toString() );
						   }else{
							  this.modelo.setValor("nifret", (String)this.modelo.getValor("nifret") ); 
						   }
					   }
					   break;
				   case APELLIDOSNOMBRE:
					   if ( this.estamosRetenedor  ){
						   if ( ! this.importarXML ){
						      this.modelo.setValor("aperet", currentText.toString() );
						   }else{
							   this.modelo.setValor("aperet", (String)this.modelo.getValor("aperet") );
						   }
					   }
					   break;
				   case RETENEDOR:
					  this.estamosRetenedor = false;
					  return true;
				}				
			}
			// Clearing both means text between this end tag and the next start tag is not
			// collected.
			this.currentElement = null;
			this.currentText = null;
		}
		return false;
	}

	private void processText(String text) {
		if (this.currentElement != null && this.currentText != null) {
			currentText.append(text);
		}
	}

	/* (non-Javadoc)
	 * @see es.selbezo.pret.c200.api.staxi.ILeeRetenedor#getLista()
	 */
	@Override
	public List<String> getLista(){
		// Null when no list was started: in model mode, in list mode before the root element is
		// read, or after cerrarReader.
		if ( this.lista == null ) {
			return null;
		}
		ArrayList<String> hm = new ArrayList<String>();
		final int numl = this.lista.size();
		NombreNif nn;
		for( int i=0; i<numl; i++ ){
			nn = this.lista.get(i);
    	    // Each entry is the name and the NIF joined by a hyphen, for example "NAME-NIF"; a
    	    // value that was never set appears as "null" through string concatenation.
    	    hm.add( nn.getNombre() + "-" + nn.getNif() );
		}
		return hm;
	}

	
	/**
	 * Logs under the PerceptorBeanImpl class name, not under this class.
	 */
	private Logger getLog(){
   	    return Logger.getLogger(PerceptorBeanImpl.class.getName());
	}

}
