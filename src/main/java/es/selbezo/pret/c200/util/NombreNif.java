package es.selbezo.pret.c200.util;

import java.io.Serializable;

/** NIF y apellidos y nombre (o razón social) de un retenedor o retenido. **/
public class NombreNif implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields start null and are stored exactly as given, with no check of form, length or
	 * case.
	 */
	private String nif;
	private String nombre;

	public NombreNif() {
		super();
	}

	public String getNif() {
		return nif;
	}

	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
