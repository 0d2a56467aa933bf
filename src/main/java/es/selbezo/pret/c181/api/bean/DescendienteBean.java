/*
 * Serializable getter and setter contract with three Integer properties that may hold null:
 * discapacidad and the two year fields. It also has two primitive boolean flags, movilidadReducida
 * and porEntero.
 */
package es.selbezo.pret.c181.api.bean;

import java.io.Serializable;

public interface DescendienteBean extends Serializable {
  void setMovilidadReducida(boolean movilidadReducida);

  boolean isMovilidadReducida();

  void setDiscapacidad(Integer discapacidad);

  Integer getDiscapacidad();

  void setPorEntero(boolean porEntero);

  boolean isPorEntero();

  void setAnioAdopcion(Integer anioAdopcion);

  Integer getAnioAdopcion();

  void setAnioNacimiento(Integer anioNacimiento);

  Integer getAnioNacimiento();
}
