/*
 * Value object carrying one validation error: its type, code, message, partida and index. Every
 * field is set once in the constructor and has no setter, so an instance does not change after it
 * is built.
 */
package es.selbezo.pret.c170.imp.bean;

import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;

/**
 * Implementación de bean con información de un error de validación.
 */
public class ErrorValidacionBeanImpl implements ErrorValidacionBean {
	
	private TipoErrorValidacion tipo;

	private String codigo;

	private String mensaje;

	private String partida;
	
	private int indice;

	public ErrorValidacionBeanImpl(TipoErrorValidacion tipo, String codigo,
			String mensaje, String partida, int indice) {
		super();
		this.tipo = tipo;
		this.codigo = codigo;
		this.mensaje = mensaje;
		this.partida = partida;
		this.indice = indice;
	}

	public TipoErrorValidacion getTipo() {
		return tipo;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getMensaje() {
		return mensaje;
	}
	
	public String getPartida() {
		return partida;
	}

	public int getIndice() {
		return indice;
	}
	
	/**
	 * Only code and message are shown: code C1 with message "x" prints "[C1,x]". Type, partida and
	 * index are left out.
	 */
	public String toString(){
		return new StringBuilder("[").append(getCodigo())
				.append(",").append(getMensaje()).append("]").toString();
	}

}
