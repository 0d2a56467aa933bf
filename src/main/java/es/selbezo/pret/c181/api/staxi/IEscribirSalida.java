package es.selbezo.pret.c181.api.staxi;

import es.selbezo.pret.c181.api.bean.PerceptorBean;

import java.io.Serializable;

/**
 * <b>Descripción:</b> Interfaz que define el comportamiento que
 * deben tener las clases encargadas de generar el
 * XML de salida.
 */

public interface IEscribirSalida extends Serializable {

	/**
	 * M&eacute;todo para saber si se ha cerrado el documento.
	 *
	 * @return true o false
	 */
	boolean isTerminado();

	/**
	 * M&eacute;todo para crear nivel xml.
	 * @param bean PerceptorBean
	 */
	void startDocument(final PerceptorBean bean);

    /**
	 * M&eacute;todo para cerar nivel xml.
	 */
	void endDocument();

    /**
	 * M&eacute;todo para cerrar el nivel xml de retenedor.
	 */
	void endRetenedor();

	 /**
	 * M&eacute;todo para abrir el nivel xml de retenedor.
	 */
	public void startRetenedor();

	 /**
	 * M&eacute;todo para abrir el nivel xml de retenido.
	 */
	public void escribirRetenido();

}
