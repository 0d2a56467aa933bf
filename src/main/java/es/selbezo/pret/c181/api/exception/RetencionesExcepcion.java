package es.selbezo.pret.c181.api.exception;

import es.selbezo.adht.jdit.api.infra.DitExcepcion;

/**
 * <b>Descripción:</b>Clase para la representación de Excepciones del proyecto.
 */

public class RetencionesExcepcion extends DitExcepcion {

	/**
	 * Constructor de la clase.
	 * @param mensaje cuerpo del mensaje de error
	 */
	public RetencionesExcepcion(final String mensaje) {
		// Only the message is set here; no cause is attached.
		super(mensaje);
	}

	/**
	 * Constructor de la clase.
	 * @param causa causa del error
	 */
	public RetencionesExcepcion(final Throwable causa) {
		super(causa);
	}

	/**
	 * Constructor de la clase.
	 * @param mensaje cuerpo del mensaje de error
	 * @param causa causa del error
	 */
	public RetencionesExcepcion(final String mensaje, final Throwable causa) {
		// Use this form when wrapping a lower-level failure, so both the readable message and the
		// original cause reach DitExcepcion.
		super(mensaje, causa);
	}

}
