/*
 * Holds one command-line parameter definition together with the value parse assigns to it.
 * AnalizarLineaComandos fills it through the setters, reads it back during validation, and asks
 * validaValores whether the value is permitted. Both mandatory and unique default to true until
 * set.
 */
package es.selbezo.pret.c170.mc;

class Parametro {

	private String nombre = null;

	private boolean obligatorio = true;

	private String valorDefecto = null;

	private String valorParametro = null;

	private boolean valorUnico = true;

	Parametro(){

	}

	protected Parametro(String _nombre, boolean _obligatorio, String _valorDefecto, boolean _valorUnico){

	}

	String getNombre() {
		return nombre;
	}

	void setNombre(String _nombre) {
		this.nombre = _nombre;
	}

	boolean isObligatorio() {
		return obligatorio;
	}

	void setObligatorio(boolean _obligatorio) {
		this.obligatorio = _obligatorio;
	}

	String getValorDefecto() {
		return valorDefecto;
	}

	void setValorDefecto(String _valorDefecto) {
		this.valorDefecto = _valorDefecto;
	}

	String getValorParametro() {
		return valorParametro;
	}

	void setValorParametro(String _valorParametro) {
		this.valorParametro = _valorParametro;
	}

	boolean isValorUnico() {
		return valorUnico;
	}

	void setValorUnico(boolean _valorUnico) {
		this.valorUnico = _valorUnico;
	}
	
	void setValores (String[] valores)
	{
		m_valores = (String[]) valores.clone();
	}
	
	protected String[] m_valores = null;
	
	public String [] valores ()
	{
		return m_valores;
	}
	
	/**
	 * Passes when there is no list, when a list entry is null, or when no value was parsed.
	 * Otherwise it needs a case-insensitive match: with {"S","N"}, "n" passes and "x" fails, and
	 * an empty array fails everything.
	 */
	public boolean validaValores ()
	{
		if (m_valores == null)
			return true;
		for (int ii = 0; ii < m_valores.length; ii++)
		{
			if (m_valores[ii] == null || getValorParametro() == null || 
					m_valores[ii].equalsIgnoreCase(getValorParametro()))
						return true;
		}
		return false;	
	}


}
