package es.selbezo.pret.c181.api.srv;

import es.selbezo.pret.c181.api.bean.PerceptorBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * <b>Descripción:</b> Servicio para validar el xml de salida.
 */

public interface ValidarLeerFicheroSrv extends Serializable {

    /**
	 * M&eacute;todo para validar que el xml de salida generado por
	 * apache se corresponde con el esquema correspondiente.
	 *
	 * @param ruta fichero de entrada xml
	 *
	 * @return true o false
	 * @param bean bean de datos de la petici&oacute;n
	 * @throws SAXException excepcion
	 */
	boolean validaXmlSalidaStax(final String ruta, final PerceptorBean bean) throws SAXException;

    /**
	 * M&eacute;todo para validar que el xml de entrada
	 * se corresponde con el esquema correspondiente.
	 *
	 * @param ruta fichero de entrada xml
	 *
	 * @return true o false
	 * @param bean bean de datos de la petici&oacute;n
	 * @throws SAXException excepcion
	 */
	boolean validaXmlEntradaStax(final String ruta, final PerceptorBean bean) throws SAXException;

    /**
	 * M&eacute;todo para validar el xml de entrada para los c&aacute;lculos.
	 *
	 * @param ruta fichero de entrada xml
	 * @param bean bean de datos de la petici&oacute;n
	 */
	void validaXmlEntradaParaCalculos(String ruta, final PerceptorBean bean);

    /**
	 * M&eacute;todo para cerrar el lector para el retenedor.
	 *
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void cerrarReaderRetenedor(final PerceptorBean bean);

    /**
	 * M&eacute;todo para cerrar el lector para el retenido.
	 *
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void cerrarReaderRetenido(final PerceptorBean bean);

    /**
	 * M&eacute;todo para leer el retenido.
	 *
	 * @param valorItEr valor del iterador para el retenedor
	 * @param valorItEd valor del iterador para el retenido
	 * @param bean bean de datos de la petici&oacute;n
	 * @return Lista de string
	 */
    List<String> leeRetenido(final int valorItEr, final int valorItEd, final PerceptorBean bean);

    /**
	 * M&eacute;todo para leer el retenedor.
	 *
	 * @param valorItEr valor del iterador para el retenedor
	 * @param bean bean de datos de la petici&oacute;n
	 * @return Lista de string
	 */
    List<String> leeRetenedor(final int valorItEr, final PerceptorBean bean);

    /**
	 * M&eacute;todo para preparar el lector del retenido.
	 *
	 * @param is InputStream
	 * @param bean bean de datos de la petici&oacute;n
	 * @param soloCalculos booleano
	 * @param DetectarListRetenidoError booleano
	 * @param ComprobarListRetenidoError booleano
	 */
    void prepararReaderRetenido(final FileInputStream is, final PerceptorBean bean, boolean soloCalculos, boolean DetectarListRetenidoError, boolean ComprobarListRetenidoError);

    /**
	 * M&eacute;todo para preparar el lector del retenedor.
	 *
	 * @param is InputStream
	 * @param bean bean de datos de la petici&oacute;n
	 * @param soloCalculos booleano
	 * @param DetectarListRetenedorError booleano
	 * @param ComprobarListRetenedorError booleano
	 */
    void prepararReaderRetenedor(final FileInputStream is, final PerceptorBean bean, boolean soloCalculos, boolean DetectarListRetenedorError, boolean ComprobarListRetenedorError);

    /**
     * Verifica que el XML de entrada es correcto con respecto al XSD de entrada.
     * @param continuarProcesando boolean
     * @param bean bean de datos de la petici&oacute;n
     * @param validador validator
     * @return boolean
     */
    boolean xmlCorrectoEntradaStax(final boolean continuarProcesando, final PerceptorBean bean, final Validator validador);

    /**
     * Verifica que el XML de salida es correcto con respecto al XSD de salida.
     * @param bean bean de datos de la petici&oacute;n
     * @param validador validator
     * @return boolean
     */
    boolean xmlCorrectoSalidaStax(final PerceptorBean bean, final Validator validador);

    /**
     * M&eacute;todo para recuperar el xml de salida.
     * @param respuestaOK booleano
     * @param bean bean de datos de la petici&oacute;n
     * @return fichero xml de salida.
     */
    File salidaXML(final boolean respuestaOK, final PerceptorBean bean);

    /**
     * M&eacute;todo para saber si se intento escribir respuesta.
     * @param bean bean de datos de la petici&oacute;n
     * @return si xml de respuesta est&aacute; listo.
     */
    boolean isOk(final PerceptorBean bean);

    /**
     * M&eacute;todo para efectuar el cruce de datos entre retenidos y retenedores.
     * @param baseFicheroTrabajo ruta base del fichero de trabajo
     * @param cadena cadena
     * @param entradaXML fichero xml de entrada
     * @param bean bean de datos de la petici&oacute;n
     */
    void generarXML(final String baseFicheroTrabajo, final String cadena, final String entradaXML, final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir inicio del documento.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void empiezaDocumento(final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir fin del documento.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void terminarDocumento(final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir un retenedor.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void empiezaRetenedor(final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir fin de retenedor.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void terminaRetenedor(final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir un retenido.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void empiezaRetenido(final PerceptorBean bean);

    /**
	 * M&eacute;todo para escribir inicio del documento de errores.
	 * @param bean bean de datos de la petici&oacute;n
	 */
    void empiezaDocumentoError(final PerceptorBean bean);

    /**
     * M&eacute;todo para escribir fin de doc de error.
     * @param bean bean de datos de la petici&oacute;n
     */
    void terminarDocumentoError(final PerceptorBean bean);

    /**
     * M&eacute;todo para cruzar retenedores con retenidos.
     * @param calculoSrv servicio de c&aacute;lculo de retenciones
     * @param bean bean de datos de la petici&oacute;n
     * @param valorItEr valor del iterador para el retenedor
     * @param valorItEd valor del iterador para el retenido
     */
    void crearFicheroErrorRetenidoSTAX(final CalculoRetencionesSrv calculoSrv, final PerceptorBean bean, final int valorItEr, final int valorItEd);

    /**
     * M&eacute;todo para escribir error retenedor.
     * @param bean bean de datos de la petici&oacute;n
     */
    void terminaRetenedorError(final PerceptorBean bean);

    /**
     * M&eacute;todo para inicializar el validador.
     * @param bean bean de datos de la petici&oacute;n
     */
    void inicializaValidador(final PerceptorBean bean);

    /**
	 * M&eacute;todo para obtener la lista de retenidos.
	 * @param bean bean de datos de la petici&oacute;n
	 * @return Lista de enteros
	 */
	int[] getListaRetenidos(final PerceptorBean bean);

    /**
	 * M&eacute;todo para leer el total de retenedores.
	 * @param bean bean de datos de la petici&oacute;n
	 * @return entero con el número de retenedores.
	 */
	int getNumeroRetenedoresTotal(final PerceptorBean bean);

    /**
	 * M&eacute;todo para leer el total de retenidos.
	 * @param bean bean de datos de la petici&oacute;n
	 * @return entero con el número de retenidos
	 */
	int getNumeroRetenidosTotal(final PerceptorBean bean);

	/**
	 * Pone el sello al fichero de salida.
	 *
	 * @param bean Información relativa a la ejecución de la petición.
	 */
	void ponerSello(PerceptorBean bean);

}
