package es.selbezo.pret.c181.imp.bean;

import es.selbezo.pret.c181.api.bean.AscendienteBean;

/**
 * <b>Descripción:</b> Clase que representa
 * los datos suceptibles de c&aacute;lculo de minoraciones asociados a los ascendientes.
 *
 */
public class AscendienteBeanImpl implements AscendienteBean {

	/** Constante generada. */
	private static final long serialVersionUID = 1L;

	/** A&ntilde;o de nacimiento. */
	private Integer anioNacimiento;

	/** Convive. */
	private Integer convivencia;

	/** Grado de discapacidad. 0: sin discapacidad, 1: menores del 33%, 2: mayores del 33%, 3: mayores del 75%. */
	private int discapacidad;

	/** Necesidad de evidente dificultad para desplazarse. */
	private boolean movilidadReducida;

	/**
	 * Constructor de la clase.
	 * @param anioNac a&ntilde;o de nacimiento.
	 * @param convive conviven
	 * @param discap grado de discapacidad
	 * @param movReducida si se reconoce problema de movilidad
	 */
	public AscendienteBeanImpl(final Integer anioNac, final Integer convive, final Integer discap, final boolean movReducida) {
		anioNacimiento = anioNac;
		convivencia = convive;
		// The field is a primitive int, so a null discap throws NullPointerException here on
		// unboxing.
		discapacidad = discap;
		movilidadReducida = movReducida;
	}

	@Override
	public Integer getAnioNacimiento() {
		return anioNacimiento;
	}

	@Override
	public void setAnioNacimiento(final Integer anioNac) {
		anioNacimiento = anioNac;
	}

	@Override
	public Integer getConvivencia() {
		return convivencia;
	}

	@Override
	public void setConvivencia(final Integer convive) {
		convivencia = convive;
	}

	@Override
	public Integer getDiscapacidad() {
		return discapacidad;
	}

	@Override
	public void setDiscapacidad(final Integer discap) {
		// Same unboxing as in the constructor: null fails here, so getDiscapacidad never returns
		// null.
		discapacidad = discap;
	}

	@Override
	public boolean isMovilidadReducida() {
		return movilidadReducida;
	}

	@Override
	public void setMovilidadReducida(final boolean movReducida) {
		movilidadReducida = movReducida;
	}

	@Override
	public String toString() {
		// A null year or convivencia prints as "null"; discapacidad always prints as a number.
		return new StringBuilder().append("[Nacimiento:").append(getAnioNacimiento()).append(",Convivencia:").append(
				getConvivencia()).append(",Discapacidad:").append(getDiscapacidad()).append(",Movilidad:").append(isMovilidadReducida()).append("]").toString();
	}

}
