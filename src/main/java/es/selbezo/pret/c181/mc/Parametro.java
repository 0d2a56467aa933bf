package es.selbezo.pret.c181.mc;

/* Asocia un conjunto de atributos a un parámetro
*/

class Parametro {
	private String nombre = null;
	private boolean obligatorio = true; // Asumimos que el parámetro es, en primera instancia obligatorio
	private String valorDefecto = null;
	private String valorParametro = null;
	private boolean valorUnico = true; // Asumimos que tendrá valores únicos por defecto
	/**
	 * Null means any value is allowed, as checked in validaValores.
	 */
	protected String[] m_valores =null;
	/**
	 * Constructor de <code>Parametro</code>.
	 */
	Parametro() {
	}

	/**
	 * Constructor de <code>Parametro</code>.
	 *
	 * @param nombre nombre del parámetro.
	 * @param obligatorio es <code>true</code> si el parametro con nombre 'nombre' debe recibirse obligatoriamente.
	 * @param valorDefecto es la cadena que se usará por defecto en caso de no recibirse un valor para el parametro.
	 * @param valorUnico es <code>true</code> si el valor del parametro no puede coincidir con el de otro parametro.
	 */
	protected Parametro(String nombre, boolean obligatorio, String valorDefecto, boolean valorUnico) {
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] valores(){
		return m_valores;
	}
	
	/**
	 * @return el nombre del parámetro.
	 */
	String getNombre() {
		return nombre;
	}

	/**
	 * @param nombre el nombre del parámetro.
	 */
	void setNombre(String nombre) {
		this.nombre = nombre;
	}

	 /**
	 * @return <code>true</code> si el parámetro es obligatorio.
	 */
	boolean isObligatorio() {
		return obligatorio;
	}

	/**
	 * @param obligatorio <code>true</code> indica que el parametro es obligatorio.
	 */
	void setObligatorio(boolean obligatorio) {
		this.obligatorio = obligatorio;
	}

	/**
	 * @return el valor por defecto asignado al parámetro.
	 */
	String getValorDefecto() {
		return valorDefecto;
	}

	/**
	 * @param valorDefecto es el valor por defecto del parámetro.
	 */
	void setValorDefecto(String valorDefecto) {
		this.valorDefecto = valorDefecto;
	}

	/**
	 * @return el valor asignado al parámetro.
	 */
	String getValorParametro() {
		return valorParametro;
	}

	/**
	 * @param valorParametro el valor asignado al parámetro.
	 */
	void setValorParametro(String valorParametro) {
		this.valorParametro = valorParametro;
	}

	/**
	 * @return <code>true</code> si el parámetro es de valor único, es decir
	 * 			si su valor no puede coincidir con el de otro parámetro.
	 */
	boolean isValorUnico() {
		return valorUnico;
	}

	/**
	 * @param valorUnico <code>true</code> indica -si es afirmativo- que el parámetro es de valor único.
	 */
	void setValorUnico(boolean valorUnico) {
		this.valorUnico = valorUnico;
	}
	
	void setValores(String[] valores){
		// Copies the array so later changes by the caller do not alter the allowed values; a null
		// argument throws NullPointerException.
		m_valores=valores.clone();
	}

	/**
	 * Accepts when no allowed values are set, when the current value is null, or when it matches
	 * an entry ignoring case; a null entry accepts any value.
	 */
	public boolean validaValores(){
		if (m_valores==null) return true;
		for(int ii=0;ii<m_valores.length;ii++){
			if (m_valores[ii] == null || getValorParametro() == null || m_valores[ii].equalsIgnoreCase(getValorParametro())) return true;
		}
		return false;
	}
}
