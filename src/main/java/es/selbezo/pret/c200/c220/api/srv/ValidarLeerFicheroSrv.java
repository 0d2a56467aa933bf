package es.selbezo.pret.c200.c220.api.srv;

import es.selbezo.pret.c200.api.bean.PerceptorBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 *
 * Interfaz del servicio de validación del fichero xml de entrada
 * 
 */
public interface ValidarLeerFicheroSrv extends Serializable {

	/**
	 * Output-side counterpart of validaXmlEntradaStax. It receives the schema path from the caller
	 * rather than using a fixed name, so the caller chooses which year's schema applies. Schema
	 * problems are reported by throwing SAXException, not through the model's error flags, so
	 * callers must catch it.
	 */
	boolean validaXmlSalidaStax(String pathSchema, PerceptorBean modelo) throws SAXException;
	
	/**
	 * Checks the input document held for modelo against the schema at pathSchema. Like the output
	 * variant, it takes the path explicitly and reports schema failures by throwing SAXException
	 * instead of marking the model.
	 */
	boolean validaXmlEntradaStax(String pathSchema, PerceptorBean modelo) throws SAXException;
	
	/**
	 * <pre>
	 * 
	 * Valida y lee el fichero según el modelo del esquema aeat_retenciones_entradaYYYY.xsd
	 * 
	 * NOTA: para que crea una fichero en caso de un mal elemento, hay que volverlo a 
	 * leer según el esquema aeat_retenciones_salida.xsd por lo que se impactará el
	 * rendimiento del proceso.
	 * 
	 * El método genera en el directorio de errores un fichero con el nombre
	 * XXXSalida00L.xml donde el prefijo es el nombre del fichero de entrada sin la
	 * extensión y el sufijo los dos últimos caracteres del nombre del fichero de entrada + "L".
	 * Esto es general para los ficheros del servicio de retenciones.
	 * 
	 * Si hay algún error se marcará y el llamador podrá saber que ha habido 
	 * error y cuál ha sido.
	 * 
	 * La escritura se hace en el guión "document" del Preparador  
	 * 
	 * </pre>
	 * 
	 * @param xmlEntrada Datos de entrada en un modelo XML
	 * @param modelo contiene los datos necesarios para el cálculo
	 * 
	 */
	void validaXmlEntradaParaCalculos(String xmlEntrada, PerceptorBean modelo);
	

	/**
	 * <pre>
	 * Cierra le importación del retenedor
	 * </pre>
	 * 
	 */
	void cerrarReaderRetenedor(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Cierra le importación del retenido
	 * </pre>
	 * 
	 */
	void cerrarReaderRetenido(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Lee según StAX el siguiente bloque de retenido considerando el retenedor actual
	 * </pre>
	 * 
	 * @param indiceRetenedor índice del retenedor como controlador para los retenidos leídos
	 * 
	 * @param indiceRetenido índice del fichero XML donde se encontrará el primer elemento Retenido
	 *        a partir de ahi se leerá todos
	 *
	 * @return Devuelve los nombre y NIF del siguiente Retenedor.
	 *
	 */
	List<String> leeRetenido(int indiceRetenedor, int indiceRetenido, PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Lee según StAX o DOM el siguiente bloque de retenedor
	 * </pre>
	 * @return Devuelve la posición del fichero XML donde se 
	 *   encontrará el Retenedor o null si no hay más retenedores para leer.
	 *   Si todo ha ido bien se devolverán los nombre y NIF del retenedor. Si
	 *   se ha producido algún error devolverá los nombre y NIF vacíos.
	 */
	List<String> leeRetenedor(int indiceRetenedor, PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Prepara los datos para la lectura de los retenidos para ese retenedor
	 * 
	 * Deja abierto un reader para que se pueda leer poco a poco el resto de datos de los retenidos
	 * 
	 * </pre>
	 * 
	 * @param path ruta del fichero de entrada.
	 * 
	 */	
	void prepararReaderRetenido(FileInputStream path, PerceptorBean modelo, boolean entradaXML, final boolean domEstaCreado, final boolean buscarRetenedor);
	
	/**
	 * <pre>
	 * Prepara los datos para la lectura de los retenedores (pero sin leer ninguno)
	 * 
	 * Queda abierto un buffer para que vaya leyendo visto desde el indiceRetenedor
	 * </pre>
	 * 
	 * @param path ruta del fichero de entrada.
	 */
	void prepararReaderRetenedor(FileInputStream path, PerceptorBean modelo, boolean entradaXML, boolean domEstaCreado, final boolean buscarRetenedor);
	
	/**
	 * <pre>
	 * Lee según STAX los retenedores y comprueba que cumple las condiciones marcadas por el esquema StAX.
	 * </pre>
	 * @param entradaXML Determina si viene de aeat_retenciones_entrada.xsd (true) o de aeat_retenciones_entrada.xsd (false)
	 * @param modelo Estructura de datos como modelo para guardar los datos leídos
	 * @param staxValidator Objeto necesario para manejar el fichero XML según STAX
	 *
	 * El validador se inicializa a nulo y se debería usar el siguiente patrón:
	 *     if staxValidator == null) 
	 *             then staxValidator=  new StaxValidator();
	 *
	 * Este parámetro tiene la utilidad de inicializar el staxValidator sólo en la primera llamada y, a partir de entonces, sólo limpiarlo.
	 * 
	 * Es imperativo que cuando se termine de trabajar con el validador se limpie.
	 *
	 * <pre>
	 * </pre>
	 * @return Devuelve false si se ha producido algún error incorregible.
	 */
	boolean xmlCorrectoEntradaStax(boolean entradaXML, PerceptorBean modelo, Validator staxValidator);
	
	/**
	 * <pre>
	 * Lee según STAX los retenedores y comprueba que cumple las condiciones marcadas por el esquema StAX.
	 * </pre>
	 * @param modelo Estructura de datos como modelo para guardar los datos leídos
	 * @param staxValidator Objeto necesario para manejar el fichero XML según STAX
	 *
	 * El validador se inicializa a nulo y se debería usar el siguiente patrón:
	 *     if staxValidator == null) 
	 *             then staxValidator=  new StaxValidator();
	 *
	 * Este parámetro tiene la utilidad de inicializar el staxValidator sólo en la primera llamada y, a partir de entonces, sólo limpiarlo.
	 * 
	 * Es imperativo que cuando se termine de trabajar con el validador se limpie.
	 *
	 * <pre>
	 * </pre>
	 * @return Devuelve false si se ha producido algún error incorregible.
	 */
	boolean xmlCorrectoSalidaStax(PerceptorBean modelo, Validator staxValidator);
	
	/**
	 * <pre>
	 * Devuelve el path donde se encontrará el fichero con los errores de validación o cálculo,
	 *  o com una marca de error si hubiera podido escribir en el fichero de retorno del cálculo. 
	 *  Si todo ha ido correctamente el fichero depositado cumple con el XSD aeat_retenciones_salida.xsd
	 * 
	 * Los ficheros que se le pasan son los del esquema aeat_retenciones_entrada[año].xsd y aeat_retenciones_entrada[año].xsd
	 * 
	 * </pre>
	 * 
	 * @param entrada Indica si la entrada es según aeat_retenciones_entrada.xsd (true) o aeat_retenciones_salida.xsd (false)
	 * 
	 * @param modelo Estructura de datos, necesaria para comunicar, si es necesario, los errores y avisos
	 * 
	 * @return El path donde se encontrará el fichero salida. Es del implementador controlar la extensión del path.
	 */
	File salidaXML(boolean entrada, PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve si la estructura de datos es correcta y se puede seguir con los cálculos
	 * </pre>
	 * @param modelo Estructura de datos
	 * @return si la estructura de datos de entrada es apta para los cálculos
	 */
	boolean isOk(PerceptorBean modelo);

	/**
	 * <pre>
	 * Genera XML de salida según el fichero XML de entrada
	 *
	 * </pre>
	 *
	 * @param initDom Path del fichero de salida que ha quedado con los datos correctos de entrada
	 *
	 * @param outFjledom Path del fichero de salida que ha quedado con los datos correctos de entrada
	 *
	 * @param sello Sello Path del fichero de salida que ha quedado con los datos correctos de entrada
	 */
	 void generarXML(String initDom, String outFjledom, String sello, PerceptorBean modelo);

	 /**
	  * <pre>
	  * Método para iniciar la generación del fichero aeat_retenciones_salida[año].xml de forma dinámica
	  * </pre>
	  * 
	  * @param modelo Estructura de datos
	  */
	 void empiezaDocumento(PerceptorBean modelo);
	 
	 /**
	  * <pre>
	  * Método para terminar la generación del fichero aeat_retenciones_salida[año].xml de forma dinámica
	  * </pre>
	  * 
	  * @param modelo Estructura de datos
	  */
	 void terminarDocumento(PerceptorBean modelo);
	 
	 /**
	  * <pre>
	  * Método para iniciar la inserción de los datos del retenedor en el fichero aeat_retenciones_salida[año].xml de forma dinámica
	  * </pre>
	  * 
	  * @param modelo Estructura de datos
	  */
	void empiezaRetenedor(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para terminar la inserción de los datos del retenedor en el fichero aeat_retenciones_salida[año].xml de forma dinámica
	 * </pre>
	 * 
	 * @param modelo Estructura de datos
	 */
	void terminaRetenedor(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para iniciar la lectura de un bloque de retenidos
	 * </pre>
	 * 
	 * @param modelo Estructura de datos
	 */
	void empiezaRetenido(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para empezar la generación del fichero aeat_retenciones_salida[año].xml
	 * para las listas de errores (o avisos) generados
	 * </pre>
	 * 
	 * @param modelo Estructura de datos
	 */
	void empiezaDocumentoError(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para terminar la generación del fichero aeat_retenciones_salida[año].xml
	 * para las listas de errores (o avisos) generados
	 * </pre>
	 * 
	 * @param modelo Estructura de datos
	 */
	void terminarDocumentoError(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para crear el fichero de errores y crear una lista interna con los índices de los retenidos que producen error
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	void crearFicheroErrorRetenidoSTAX(final CalculoRetencionesSrv servicio, final PerceptorBean modelo, int indiceRetenedor, int indiceRetenido);
	
	/**
	 * <pre>
	 * Método para terminar de generar un bloque de retenedor con una lista de errores
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	void terminaRetenedorError(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Método para iniciar el validador del schema aeat_retenciones_salida
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	void inicializaValidador(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve un array con los números de retenidos que no han podido ser calculados
	 * por cuestión de coherencia con los datos del estándar
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	int[] getListaRetenidos(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve el número total de retenedores que hay
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	int getNumeroRetenedoresTotal(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Devuelve el número total de retenidos que hay
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	int getNumeroRetenidosTotal(PerceptorBean modelo);
	
	/**
	 * <pre>
	 * Añade el sello al XML que no haya producido errores
	 * </pre>
	 * @param modelo Estructura de datos
	 */
	void ponerSello(PerceptorBean modelo);
	
}
