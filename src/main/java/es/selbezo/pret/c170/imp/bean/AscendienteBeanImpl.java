/*
 * Mutable implementation of AscendienteBean that holds a birth year, a convivencia value, a
 * discapacidad value and a reduced-mobility flag. Values are set through the constructor or
 * setters and read through getters; toString joins them into one bracketed line.
 */
package es.selbezo.pret.c170.imp.bean;

import es.selbezo.pret.c170.api.bean.AscendienteBean;

public class AscendienteBeanImpl implements AscendienteBean {

    private Integer anioNacimiento;    

    private Integer convivencia;   

    /**
     * Stored as a primitive int, while the constructor, getter and setter all use Integer.
     */
    private int discapacidad;

    private boolean movilidadReducida;    
 
	public AscendienteBeanImpl(Integer anioNacimiento, Integer convivencia,
			Integer discapacidad, boolean movilidadReducida) {
		super();
		this.anioNacimiento = anioNacimiento;
		this.convivencia = convivencia;
		// Unboxing the Integer argument here means a null discapacidad throws NullPointerException
		// during construction.
		this.discapacidad = discapacidad;
		this.movilidadReducida = movilidadReducida;
	}

	public Integer getAnioNacimiento() {
		return anioNacimiento;
	}

	public void setAnioNacimiento(Integer anioNacimiento) {
		this.anioNacimiento = anioNacimiento;
	}

	public Integer getConvivencia() {
		return convivencia;
	}

	public void setConvivencia(Integer convivencia) {
		this.convivencia = convivencia;
	}

	public Integer getDiscapacidad() {
		return discapacidad;
	}

	public void setDiscapacidad(Integer discapacidad) {
		// Same unboxing as in the constructor, so passing null throws NullPointerException.
		this.discapacidad = discapacidad;
	}

	public boolean isMovilidadReducida() {
		return movilidadReducida;
	}

	public void setMovilidadReducida(boolean movilidadReducida) {
		this.movilidadReducida = movilidadReducida;
	}

	/**
	 * For example, birth year 1950, convivencia 1, discapacidad 0 and no mobility flag give
	 * "[Nacimiento:1950,Convivencia:1,Discapacidad:0,Movilidad:false]".
	 */
	public String toString(){
		return new StringBuilder("[Nacimiento:").append(getAnioNacimiento())
				.append(",Convivencia:").append(getConvivencia())
				.append(",Discapacidad:").append(getDiscapacidad())
				.append(",Movilidad:").append(isMovilidadReducida())
				.append("]").toString();
	}
}
