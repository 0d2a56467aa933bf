package es.selbezo.pret.c181.imp.bean;

import es.selbezo.pret.c181.api.bean.DescendienteBean;

/**
 * <b>Descripción:</b> Clase que representa
 * los datos suceptibles de c&aacute;lculo de minoraciones asociados a los descendientes.
 *
 */
public class DescendienteBeanImpl implements DescendienteBean {

	/** Constante generada. */
	private static final long serialVersionUID = 1L;

	/** A&ntilde;o de nacimiento. */
	private Integer anioNacimiento;

	/** A&ntilde;o de adopci&oacute;n. */
	private Integer anioAdopcion;

	/** Genera derecho el 100%. */
	private boolean porEntero;

	/** Grado de discapacidad. 0: sin discapacidad, 1: menores del 33%, 2: mayores del 33%, 3: mayores del 75%. */
	private Integer discapacidad;

	/** Necesidad de evidente dificultad para desplazarse. */
	private boolean movilidadReducida;

	/**
	 * Constructor de la clase.
	 * @param anioNac a&ntilde;o de nacimiento
	 * @param anioAdop a&ntilde;o de adopci&oacute;n
	 * @param entero si corresponde al 100%
	 * @param discap grado de discapacidad
	 * @param movReducida si se reconoce problema de movilidad
	 */
	public DescendienteBeanImpl(final Integer anioNac, final Integer anioAdop, final boolean entero, final Integer discap, final boolean movReducida) {
		anioNacimiento = anioNac;
		anioAdopcion = anioAdop;
		porEntero = entero;
		// Unlike AscendienteBeanImpl, discapacidad is kept as Integer here, so null is stored as
		// given and getDiscapacidad may return null; callers must check before comparing or
		// unboxing it.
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
	public Integer getAnioAdopcion() {
		return anioAdopcion;
	}

	@Override
	public void setAnioAdopcion(final Integer anioAdop) {
		anioAdopcion = anioAdop;
	}

	@Override
	public boolean isPorEntero() {
		return porEntero;
	}

	@Override
	public void setPorEntero(final boolean entero) {
		porEntero = entero;
	}

	@Override
	public Integer getDiscapacidad() {
		return discapacidad;
	}

	@Override
	public void setDiscapacidad(final Integer discap) {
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
		// Null years or discapacidad print as "null" rather than failing, so this works on partly
		// filled beans.
		return new StringBuilder().append("[Nacimiento:").append(getAnioNacimiento()).append(
				",Adopción:").append(getAnioAdopcion()).append(",Por entero:").append(isPorEntero()).append(",Discapacidad:").append(
						getDiscapacidad()).append(",Movilidad:").append(isMovilidadReducida()).append("]").toString();
	}

}
