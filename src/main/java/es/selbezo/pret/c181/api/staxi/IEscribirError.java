package es.selbezo.pret.c181.api.staxi;

import es.selbezo.pret.c181.api.bean.ErrorValidacionBean;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * <b>Descripción:</b> Interfaz que define el comportamiento que
 * deben tener las clases encargadas de generar el
 * XML de errores.
 */

public interface IEscribirError extends Serializable {

	/**
	 * M&eacute;todo para saber si se han escrito errores.
	 *
	 * return si hay errores a nivel de fichero completo.
	 */
	boolean isTerminado();

    /**
	 * M&eacute;todo para saber si se ha escrito el errores.
	 *
	 * return si hay errores a nivel de fichero completo.
	 */
	boolean isEmpezadoErrorNormal();

    /**
	 * M&eacute;todo para saber si se ha escrito el retenidos.
	 *
	 * return si hay retenido a nivel de fichero completo.
	 */
	boolean isEmpezadoRetenedor();

    /**
	 * M&eacute;todo para crear nivel xml de errores.
	 *
	 * @param file destino
	 */
	void startDocument(final File file);

	/**
	 * M&eacute;todo para cerar nivel xml de errores.
	 */
	void endDocument();

    /**
     * M&eacute;todo para crear errores de retenedor.
     * @param ite valor del iterador para el retenidos
     * @param itd valor del iterador para el retenedores
     * @param valor etiqueta
     */
	public void escribirErrorImportacion(final Integer ite, final Integer itd, final String valor);

    /**
     * M&eacute;todo para crear errores varios.
     * @param e excepcion para el error saliente
     */
	public void escribirErrorGeneral(final SAXParseException e);

    /**
     * M&eacute;todo para cerrar el nivel xml de errores.
     */
	public void endErrorRetenedor();

    /**
     * M&eacute;todo para empezar retenidos.
     */
	public void empiezaErrorNormal();

    /**
     * M&eacute;todo para empezar retenidos.
     * @param retenedor valor del iterador para el retenedores
     * @param retenido valor del iterador para el retenidos
     */
	public void empiezaErrorRetenedor(final String retenedor, final Integer retenido);

    /***
     * M&eacute;todo para escribir errores comunes a retenido.
     * @param errores lista de errores
     * @param retenedor valor del iterador para el retenedores
     * @param retenido valor del iterador para el retenidos
     */
	public void errorRetenido(final List<ErrorValidacionBean> errores, final String retenedor, final Integer retenido);

}
