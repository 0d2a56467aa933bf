package es.selbezo.pret.c200.c231.util;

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

@SuppressWarnings("ucd")
public class LeeRetenedor implements ILeeRetenedor {
    private static final long serialVersionUID = 1L;

    /**
     * Only these local names are tracked. Any other name maps to null, and its text is ignored.
     */
    private static enum Element { // These are the XML elements we recognize.
        NIF, APELLIDOSNOMBRE, RETENEDOR, AEATRETENCIONESENTRADA2023, AEATRETENCIONESSALIDA2023, IDDOC, CODMODELO, EJERCICIO,RETENIDO
    }

    private XMLInputFactory factory = null; // XML parser factory
    private final HashMap<String, Element> nameToTypeMapping = new HashMap<String, Element>();
                                          // For interning element names
    private StringBuilder currentText; // Accumulates tag content
    private Element currentElement; // What element are we currently processing?

    private PerceptorBean modelo = null;

    /**
     * 0-based index of the last Retenedor start seen. It is -1 before the first one, so the first
     * Retenedor becomes 0.
     */
    int indiceRetenedorLeido=-1;

    int indiceRetenedorALeer;

    private ArrayList<NombreNif> lista=null;

    private NombreNif retenedor;

    /**
     * True from a Retenedor start until its first Retenido starts. Only Nif and ApellidosNombre
     * found before any Retenido are taken as the retenedor's.
     */
    boolean estamosRetenedor=false;

    String nif;

    XMLStreamReader xmlReader=null;

    boolean importarXML=false;

    boolean buscarRetenedor=false;

    boolean soloLeer=false;

    public LeeRetenedor() {

        // Map from element names to the values of the Element enum.
        this.nameToTypeMapping.put("Nif", Element.NIF);
        this.nameToTypeMapping.put("ApellidosNombre", Element.APELLIDOSNOMBRE);
        this.nameToTypeMapping.put("Retenedor", Element.RETENEDOR);
        this.nameToTypeMapping.put("IdDoc", Element.IDDOC);
        this.nameToTypeMapping.put("AEATRetencionesEntrada2023", Element.AEATRETENCIONESENTRADA2023);
        this.nameToTypeMapping.put("AEATRetencionesSalida2023", Element.AEATRETENCIONESSALIDA2023);
        this.nameToTypeMapping.put("CodModelo", Element.CODMODELO);
        this.nameToTypeMapping.put("Ejercicio", Element.EJERCICIO);
        this.nameToTypeMapping.put("Retenido", Element.RETENIDO);
    }

   

    /**
     * Metodo para preparar la lectura del xml desde el principio
     */
    @Override
    public void preparamosLectura() {
        // Only resets the counter; the stream is not rewound. Reading from the start again needs
        // cerrarReader followed by crearXMLReader.
        indiceRetenedorLeido=-1;
    }

    /**
     * Crea el objeto que se conecta con el xml para ir leyendo su contenido
     *
     * @param input El fichero que tiene el contenido
     * @param modelo El objeto que contiene los valores de los campos del formulario
     * @param importarXML Variable indicador de si estamos importando un xml con varios retenedores (en caso de varios se commpacataran los retenidos y no se machacaran como en el formulario)
     * @param buscarRetenedor Indica si buscamos un retenedor en concreto
     * @param soloLeer Indica si se esta haciendo un proceso sencillo para obtener la lista de retenedores o se recorre todo el xml
     * @throws XMLStreamException error al crear el reader o al realizar alguna acción
     */
    @Override
    public void crearXMLReader(final FileInputStream input, final PerceptorBean modelo, final boolean importarXML, final boolean buscarRetenedor,final boolean soloLeer)
            throws XMLStreamException {
        if (this.factory == null) {
            this.factory = XMLInputFactory.newInstance(); // Create XML parser factory
            // Disable external entities and DTD processing.
            factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.valueOf(false));
            factory.setProperty("javax.xml.stream.supportDTD", Boolean.valueOf(false));
        }
        // An existing reader is kept, and a new input is ignored until cerrarReader sets it to
        // null. The mode flags below are replaced on every call.
        if (this.xmlReader==null) {
            this.xmlReader = this.factory.createXMLStreamReader(input);
        }
        this.modelo=modelo;
        this.importarXML=importarXML;
        this.buscarRetenedor=buscarRetenedor;
        this.soloLeer=soloLeer;
    }


    /**
     * Método para cerrar el fichero cuando ya no se va a usar más
     */
    @Override
    public void cerrarReader() {
        try {
            if (lista!=null) {
                lista=null;
            }
            if (xmlReader!=null) {
                // Closing the reader does not close the FileInputStream, which remains the
                // caller's to close.
                xmlReader.close();
                xmlReader=null;
            }
            modelo = null;
            factory = null;
        } catch (final XMLStreamException e) {
            getLog().severe(e.getMessage());
        }
    }

    /**
     * Este método se encarga de leer el xml e ir obteniendo los datos que necesitamos
     *
     * @param indiceRetenedorALeer el indice del siguiente retenedor a leer
     * @throws XMLStreamException error al realizar alguna acción
     */
    @Override
    public void readXml(final int indiceRetenedorALeer) throws XMLStreamException {
        this.indiceRetenedorALeer=indiceRetenedorALeer;
        // In full mode, this returns when the target Retenedor ends. In soloLeer mode ended never
        // returns true, so the whole document is read.
        while (this.xmlReader.hasNext()) { // While more input
            final int eventType = this.xmlReader.next(); // Get next event type
            switch (eventType) { // And switch on that event type.
            case XMLStreamConstants.START_ELEMENT:
                // Start of an element
                startElement(this.xmlReader.getLocalName()); // Note event
                break;
            case XMLStreamConstants.CHARACTERS: // Text of an element
                processText(this.xmlReader.getText());
                break;
            case XMLStreamConstants.END_ELEMENT: // End of an element
                if (ended(this.xmlReader.getLocalName())) {
                    return; // the method above tells us we are done and need to get out
                } else {
                    break;
                }
            }
        }

    }

    /**
     * Este método es lanzado cuando se detecta que comienza la etiqueta
     *
     * @param localName el nombre de la etiqueta actual
     * @throws XMLStreamException error al realizar alguna acción
     */
    private void startElement(final String localName) throws XMLStreamException {
        this.currentElement = this.nameToTypeMapping.get(localName); // See if we need this tag
        // The buffer is replaced on every start tag, and text arriving in several events is joined
        // until the end tag.
        this.currentText = new StringBuilder(256); // Text inside tag

        if (currentElement == Element.IDDOC|| currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
            return;
        }

        if (soloLeer) {
            // Each root element starts a new list, so lista holds the retenedores of one document
            // only.
            if(currentElement == Element.AEATRETENCIONESENTRADA2023) {
                lista=new ArrayList<NombreNif>();
                estamosRetenedor=false;
            }
            if(currentElement == Element.AEATRETENCIONESSALIDA2023){
                lista=new ArrayList<NombreNif>();
                estamosRetenedor=false;
            }
            if (currentElement == Element.RETENEDOR){
                // Retenedores are counted here only when one is being searched for.
                if (buscarRetenedor) {
                    indiceRetenedorLeido++;
                }
                estamosRetenedor=true;
                retenedor=new NombreNif();
            } else if(currentElement == Element.RETENIDO) {
                estamosRetenedor=false;
            }
        } else {
            if (currentElement == Element.RETENEDOR){
                // Model data is cleared at every Retenedor, including those before the target.
                modelo.borraDatos();
                indiceRetenedorLeido++;
                estamosRetenedor=true;
            } else if (currentElement == Element.RETENIDO) {
                estamosRetenedor=false;
            }
        }
    }

    /**
     * Este método es lanzado cuando se detecta fin de etiqueta
     *
     * @param localName el nombre de la etiqueta
     * @return true si se debe salir del método porque hemos terminado de leer toda la información relativa a un retenedor, false en caso contrario
     */
    private boolean ended(final String localName) {
        // Quick check: most elements won't be in the hash at all.
        this.currentElement = this.nameToTypeMapping.get(localName);
        if (this.currentElement != null) {
            if (currentElement == Element.AEATRETENCIONESENTRADA2023 || currentElement == Element.IDDOC
                    || currentElement == Element.CODMODELO || currentElement == Element.EJERCICIO) {
                return false;
            }
            if (soloLeer) {
                // Enum names are upper case, so equalsIgnoreCase makes "Retenedor" match
                // RETENEDOR. Only these three end tags do anything in this mode.
                if(!"Retenedor".equalsIgnoreCase(currentElement.toString()) && !"Nif".equalsIgnoreCase(currentElement.toString()) &&
                        !"ApellidosNombre".equalsIgnoreCase(currentElement.toString())) {
                    return false;
                }
                switch (currentElement) {
                case NIF:
                    if (estamosRetenedor) {
                        retenedor.setNif(this.currentText.toString());
                    }
                    break;
                case APELLIDOSNOMBRE:
                    if (estamosRetenedor) {
                        retenedor.setNombre(this.currentText.toString());
                    }
                    break;
                case RETENEDOR:
                    if (buscarRetenedor) {
                        // When searching, only the retenedor at the requested index is added, so
                        // lista holds at most that one.
                        if (indiceRetenedorALeer==indiceRetenedorLeido) {
                            lista.add(retenedor);
                        }
                    } else {
                        lista.add(retenedor);
                    }
                    retenedor=null;
                    estamosRetenedor=false;
                    break;
                default:
                    break;
                }
            } else {
                // End tags belonging to any retenedor other than the target are ignored.
                if (indiceRetenedorALeer!=indiceRetenedorLeido) {
                    return false;
                }
                switch (currentElement) {
                case NIF:
                    if (estamosRetenedor) {
                        if (!importarXML) {
                            modelo.setValor("nifret", this.currentText.toString());
                        } else {
                            // When importing, the model's current value is written back, so the
                            // value from the file is not applied.
                            modelo.setValor("nifret", (String)modelo.getValor("nifret"));
                        }
                    }
                    break;
                case APELLIDOSNOMBRE:
                    if (estamosRetenedor) {
                        if (!importarXML) {
                            modelo.setValor("aperet", this.currentText.toString());
                        } else {
                            modelo.setValor("aperet", (String)modelo.getValor("aperet"));
                        }
                    }
                    break;
                case RETENEDOR:
                    estamosRetenedor=false;
                    // readXml returns here with the reader just past this Retenedor, ready to
                    // continue with the next one.
                    return true;
                default:
                    break;
                }
            }
            // Clearing the buffer makes processText ignore any text that follows this end tag.
            currentElement = null;
            currentText = null;
        }
        return false;
    }

    /**
     * Este método se utiliza para coger el contenido de una etiqueta y añadirlo en una variable llamada currentText
     *
     * @param text el contenido de una etiqueta
     */
    private void processText(final String text) {
        if ((this.currentElement == null) || (this.currentText == null)) {
            return; // If we're not processing a tag, ignore text.
        }
        this.currentText.append(text); // Add this text to the current tag.
    }

    /**
     * Este método devuelve la lista de retenedores en el xml
     *
     * @return lista
     */
    @Override
    public List<String> getLista() {
        // Returns null until a root element has been read in soloLeer mode. Each entry is name, a
        // hyphen, then NIF; for example, name "X" and NIF "Y" give "X-Y".
        if (lista==null) {
            return null;
        }
        ArrayList<String> hm=new ArrayList<String>();
        int numl = lista.size();
        for (int i = 0; i < numl; i++) {
            NombreNif nn=lista.get(i);
            hm.add(nn.getNombre()+"-"+nn.getNif());
        }
        return hm;
    }

    private Logger getLog() {
        return Logger.getLogger(PerceptorBeanImpl.class.getName());
    }
}
