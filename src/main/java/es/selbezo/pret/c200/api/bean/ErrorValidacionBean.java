/*
 * Read-only view of one validation error: its kind (error, aviso or schema error), code, message,
 * partida and index.
 */
package es.selbezo.pret.c200.api.bean;

import java.io.Serializable;

public interface ErrorValidacionBean extends Serializable {

	public enum TipoErrorValidacion {
		ERROR,
		AVISO,
		ERROR_ESQUEMA
	}

	TipoErrorValidacion getTipo();

	String getCodigo();

	String getMensaje();

	String getPartida();

	int getIndice();

}
