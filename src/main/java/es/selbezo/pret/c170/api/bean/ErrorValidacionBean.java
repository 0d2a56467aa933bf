package es.selbezo.pret.c170.api.bean;

import java.io.Serializable;

/**
 * Error de validación
 * 
 */
public interface ErrorValidacionBean extends Serializable {
	/**
	 * Tipo de error de validación.
	 */
	enum TipoErrorValidacion {
		/**
		 * Enums serialize by name, so renaming a constant breaks reading previously serialized
		 * error beans.
		 */
		ERROR, AVISO, ERROR_ESQUEMA
	}

	/**
	 * @return the tipo
	 */
	TipoErrorValidacion getTipo();

	/**
	 * @return the codigo
	 */
	String getCodigo();

	/**
	 * @return the mensaje
	 */
	String getMensaje();

	/**
	 * @return the partida
	 */
	String getPartida();
	
	
	/**
    *  Indice 
    */
	int getIndice();
	
}
