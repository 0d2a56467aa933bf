package es.selbezo.pret.c181.api.srv;

import es.selbezo.pret.c181.api.bean.PerceptorBean;

import java.io.File;

/**
 * <b>Descripción:</b>Interfaz que representa
 * los m&eacute;todos generales para utilidades de acceso a xml.
 */

public interface CalculoRetencionesXMLSrv {

	/**
	 * M&eacute;todo para procesar un XML.
	 * @param caidaFichero ruta donde alojar el fichero de respuesta
	 * @param bean perceptor con toda la carga de datos de entrada y salida
	 * @return cadena de respuesta para web srv
	 */
	String procesar(File caidaFichero, PerceptorBean bean);

    /**
     * Método para recuperar el número de retenedores.
     * @param bean perceptor con toda la carga de datos de entrada y salida
     * @return número de retenedores
     */
     Integer getNumeroRetenedores(final PerceptorBean bean);

    /**
     * Método para recuperar el número de retenidos.
     * @param bean perceptor con toda la carga de datos de entrada y salida
     * @return número de retenidos
     */
    Integer getNumeroRetenidos(final PerceptorBean bean);

    /**
     * Método para recuperar error asociado al c&aacute;lculo.
     * @param bean perceptor con toda la carga de datos de entrada y salida
     * @return si hay error en c&aacute;lculo.
     */
    Boolean getErrorCalculo(final PerceptorBean bean);

	/**
	 * M&eacute;todo para obtener un fichero de salida.
	 *
	 * @param bean perceptor con toda la carga de datos de entrada y salida
	 *
	 * @return File
	 */
	File getSalida(final PerceptorBean bean);
}
