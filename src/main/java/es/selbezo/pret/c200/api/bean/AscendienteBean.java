/*
 * Holds one ascendiente's birth year, convivencia, disability degree as an Integer and reduced
 * mobility, through plain getters and setters.
 */
package es.selbezo.pret.c200.api.bean;

import java.io.Serializable;

public interface AscendienteBean extends Serializable {
	void setMovilidadReducida(boolean movilidadReducida);

	boolean isMovilidadReducida();

	void setDiscapacidad(Integer discapacidad);

	Integer getDiscapacidad();

	void setConvivencia(Integer convivencia);

	Integer getConvivencia();

	void setAnioNacimiento(Integer anioNacimiento);

	Integer getAnioNacimiento();
}
