/*
 * Mutable implementation of DescendienteBean that holds a birth year, an adoption year, a
 * porEntero flag, a discapacidad value and a reduced-mobility flag. Values are set through the
 * constructor or setters and read through getters; toString joins them into one bracketed line.
 */
package es.selbezo.pret.c170.imp.bean;

import es.selbezo.pret.c170.api.bean.DescendienteBean;

public class DescendienteBeanImpl implements DescendienteBean {

    private Integer anioNacimiento;

    private Integer anioAdopcion;

    private boolean porEntero;

    /**
     * Kept as Integer, so, unlike the ascendant bean's int field, a null value is stored and
     * returned unchanged.
     */
    private Integer discapacidad;

    private boolean movilidadReducida;
   
	public DescendienteBeanImpl(Integer anioNacimiento, Integer anioAdopcion,
			boolean porEntero, Integer discapacidad, boolean movilidadReducida) {
		super();
		this.anioNacimiento = anioNacimiento;
		this.anioAdopcion = anioAdopcion;
		this.porEntero = porEntero;
		this.discapacidad = discapacidad;
		this.movilidadReducida = movilidadReducida;
	}

	public Integer getAnioNacimiento() {
		return anioNacimiento;
	}

	public void setAnioNacimiento(Integer anioNacimiento) {
		this.anioNacimiento = anioNacimiento;
	}

	public Integer getAnioAdopcion() {
		return anioAdopcion;
	}

	public void setAnioAdopcion(Integer anioAdopcion) {
		this.anioAdopcion = anioAdopcion;
	}

	public boolean isPorEntero() {
		return porEntero;
	}

	public void setPorEntero(boolean porEntero) {
		this.porEntero = porEntero;
	}

	public Integer getDiscapacidad() {
		return discapacidad;
	}

	public void setDiscapacidad(Integer discapacidad) {
		this.discapacidad = discapacidad;
	}

	public boolean isMovilidadReducida() {
		return movilidadReducida;
	}

	public void setMovilidadReducida(boolean movilidadReducida) {
		this.movilidadReducida = movilidadReducida;
	}

	/**
	 * StringBuilder appends null fields as the text "null". For example, birth year 2010 with no
	 * adoption year gives "[Nacimiento:2010,Adopción:null,Por
	 * entero:true,Discapacidad:null,Movilidad:false]".
	 */
	public String toString(){
		return new StringBuilder("[Nacimiento:").append(getAnioNacimiento())
				.append(",Adopción:").append(getAnioAdopcion())
				.append(",Por entero:").append(isPorEntero())
				.append(",Discapacidad:").append(getDiscapacidad())
				.append(",Movilidad:").append(isMovilidadReducida())
				.append("]").toString();
	}
}
