package es.selbezo.pret.c170.api.bean;

import java.io.Serializable;

/**
 * Bean que almacena los datos relacionados con un ascendiente.
 * 
 */
public interface AscendienteBean extends Serializable {
	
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
	 * @param convivencia the convivencia to set
	 */
	void setConvivencia(Integer convivencia);

	/**
	 * @return the convivencia
	 */
	Integer getConvivencia();

	/**
	 * @param anioNacimiento the anioNacimiento to set
	 */
	void setAnioNacimiento(Integer anioNacimiento);

	/**
	 * @return the anioNacimiento
	 */
	Integer getAnioNacimiento();

}
