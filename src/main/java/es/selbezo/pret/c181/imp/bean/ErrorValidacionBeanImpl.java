package es.selbezo.pret.c181.imp.bean;

import es.selbezo.pret.c181.api.bean.ErrorValidacionBean;

/**
 * <b>Descripción:</b> Clase que representa los errores durante la validaci&oacute;n.
 *
 */
public class ErrorValidacionBeanImpl implements ErrorValidacionBean {

	/** Constante generada. */
	private static final long serialVersionUID = 1L;

	/** Tipo de error. */
	private TipoErrorValidacion tipo;

	/** C&oacute;digo de error. */
	private String codigo;

	/** Descripci&oacute;n del error. */
	private String mensaje;

	/** Partida relacionada. */
	private String partida;

    /** &Iacute;ndice del descendiente/ascendiente relacionado. */
	private int indice;

	/**
	 * Constructor de la clase.
	 * @param aTipo tipo de error
	 * @param aCodigo c&oacute;digo de error
	 * @param aMensaje descripci&oacute;n del error
	 * @param aPartida partida relacionada
	 * @param aIndice &iacute;ndice relacionado
	 */
	public ErrorValidacionBeanImpl(final TipoErrorValidacion aTipo, final String aCodigo, final String aMensaje, final String aPartida, final int aIndice) {
		// There are no setters, so an error keeps the values given here for its whole life; null
		// arguments stay null.
		tipo = aTipo;
		codigo = aCodigo;
		mensaje = aMensaje;
		partida = aPartida;
		indice = aIndice;
	}

	@Override
	public TipoErrorValidacion getTipo() {
		return tipo;
	}

	@Override
	public String getCodigo() {
		return codigo;
	}

	@Override
	public String getMensaje() {
		return mensaje;
	}

	@Override
	public String getPartida() {
		return partida;
	}

	@Override
	public int getIndice() {
		// As a primitive int this is never null, so errors not tied to a descendiente or
		// ascendiente still carry some number.
		return indice;
	}
}
