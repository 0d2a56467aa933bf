package es.selbezo.pret.c170.api.bean;

import java.io.Serializable;

/**
 * Bean que almacena los datos relacionados con un descendiente.
 * 
 */
public interface DescendienteBean extends Serializable {
	
	/**
	 * @param movilidadReducida the movilidadReducida to set
	 */
	void setMovilidadReducida(boolean movilidadReducida);

	/**
	 * @return the movilidadReducida
	 */
	boolean isMovilidadReducida();

	/**
	 * @param discapacidad the discapacidad to set
	 */
	void setDiscapacidad(Integer discapacidad);

	/**
	 * @return the discapacidad
	 */
	Integer getDiscapacidad();

	/**
	 * @param porEntero the porEntero to set
	 */
	void setPorEntero(boolean porEntero);

	/**
	 * @return the porEntero
	 */
	boolean isPorEntero();

	/**
	 * @param anioAdopcion the anioAdopcion to set
	 */
	void setAnioAdopcion(Integer anioAdopcion);

	/**
	 * @return the anioAdopcion
	 */
	Integer getAnioAdopcion();

	/**
	 * @param anioNacimiento the anioNacimiento to set
	 */
	void setAnioNacimiento(Integer anioNacimiento);

	/**
	 * @return the anioNacimiento
	 */
	Integer getAnioNacimiento();

}
