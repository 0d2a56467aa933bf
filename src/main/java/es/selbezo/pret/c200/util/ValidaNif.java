package es.selbezo.pret.c200.util;

/**
 * Validación de NIF españoles: DNI, NIE (X, Y, Z), NIF K, L, M y NIF de
 * entidades, con su carácter de control.
 */
public class ValidaNif {

	/** NIF de DNI: 8 cifras y letra */
	public static final int DNI = 1;
	/** NIE: X, Y o Z, 7 cifras y letra */
	public static final int NIE = 2;
	/** NIF K, L o M: letra, 7 cifras y letra */
	public static final int KLM = 3;
	/** NIF de entidad: letra, 7 cifras y carácter de control */
	public static final int ENTIDAD = 4;

	private static final String LETRAS_DNI = "TRWAGMYFPDXBNJZSQVHLCKE";
	private static final String LETRAS_ENTIDAD = "ABCDEFGHJNPQRSUVW";
	private static final String CONTROL_ENTIDAD = "JABCDEFGHI";
	/** Entidades cuyo control es siempre una cifra */
	private static final String CONTROL_CIFRA = "ABEH";
	/** Entidades cuyo control es siempre una letra */
	private static final String CONTROL_LETRA = "NPQRSW";

	/** Caracteres admitidos en el nombre de una persona física */
	private static final String ALFABETICO = "ABCDEFGHIJKLMNÑOPQRSTUVWXYZÇ .-,'";
	/** Caracteres admitidos en la razón social */
	private static final String ALFANUMERICO = ALFABETICO + "0123456789:;_&/";

	/**
	 * Holds the result of the last checkNif call only; it is reset to false on entry, so a -1
	 * result always leaves it false.
	 */
	private boolean ok = false;

	public ValidaNif() {
		super();
	}

	/**
	 * Comprueba el NIF.
	 * @param nif NIF a comprobar
	 * @return -1 si no tiene forma de NIF; si la tiene, su tipo (DNI, NIE, KLM o ENTIDAD).
	 * Si el carácter de control es correcto lo dice isOk().
	 */
	public int checkNif(String nif) {
		ok = false;
		// Positions 1 to 7 must be digits for every type, which also keeps the parseInt calls
		// below from failing.
		if (nif == null || nif.length() != 9 || !esCifras(nif.substring(1, 8))) {
			return -1;
		}
		char primero = nif.charAt(0);
		char control = nif.charAt(8);
		if (primero >= '0' && primero <= '9') {
			// The 8 digits mod 23 index LETRAS_DNI: 12345678 % 23 = 14, which gives Z, so
			// 12345678Z is correct.
			ok = control == letraDni(Integer.parseInt(nif.substring(0, 8)));
			return DNI;
		}
		int indiceNie = "XYZ".indexOf(primero);
		if (indiceNie >= 0) {
			// The NIE letter is replaced by its index in XYZ (X=0, Y=1, Z=2): X1234567 is checked
			// as 01234567, and 1234567 % 23 = 19 gives L.
			ok = control == letraDni(Integer.parseInt(indiceNie + nif.substring(1, 8)));
			return NIE;
		}
		if ("KLM".indexOf(primero) >= 0) {
			// K, L and M take the letter from the 7 middle digits alone.
			ok = control == letraDni(Integer.parseInt(nif.substring(1, 8)));
			return KLM;
		}
		if (LETRAS_ENTIDAD.indexOf(primero) >= 0) {
			// One check digit gives both forms, the digit itself or the letter at that index of
			// CONTROL_ENTIDAD (0 gives J, 1 gives A).
			int cifra = controlEntidad(nif.substring(1, 8));
			boolean esCifra = control == (char) ('0' + cifra);
			boolean esLetra = control == CONTROL_ENTIDAD.charAt(cifra);
			// Prefixes in CONTROL_CIFRA accept only the digit and those in CONTROL_LETRA only the
			// letter; the other entity prefixes accept either.
			if (CONTROL_CIFRA.indexOf(primero) >= 0) {
				ok = esCifra;
			} else if (CONTROL_LETRA.indexOf(primero) >= 0) {
				ok = esLetra;
			} else {
				ok = esCifra || esLetra;
			}
			return ENTIDAD;
		}
		// A first character in no group (for example I, O or T) has no NIF form.
		return -1;
	}

	/**
	 * @return true si el carácter de control del último NIF comprobado es correcto
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * @param tipo tipo devuelto por checkNif
	 * @param b no se utiliza
	 * @return true si el tipo es de persona física
	 */
	public boolean esPersonaFisica(int tipo, boolean b) {
		return tipo == DNI || tipo == NIE || tipo == KLM;
	}

	/**
	 * Comprueba que el nombre sólo tenga los caracteres admitidos para el tipo de NIF.
	 * @param tipo tipo devuelto por checkNif
	 * @param nombre apellidos y nombre, o razón social
	 * @return true si todos sus caracteres son admitidos
	 */
	public static boolean validaNombre(int tipo, String nombre) {
		if (nombre == null) {
			return false;
		}
		// Physical persons get letters and punctuation only; any other tipo, -1 included, also
		// gets digits and :;_&/. Lower case is never admitted, and an empty name passes.
		String admitidos = new ValidaNif().esPersonaFisica(tipo, false) ? ALFABETICO : ALFANUMERICO;
		for (int i = 0; i < nombre.length(); i++) {
			if (admitidos.indexOf(nombre.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	private static boolean esCifras(String texto) {
		for (int i = 0; i < texto.length(); i++) {
			if (texto.charAt(i) < '0' || texto.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private static char letraDni(int numero) {
		// numero is at most 99999999, so the remainder always falls within the 23 letters.
		return LETRAS_DNI.charAt(numero % 23);
	}

	/** Cifra de control de un NIF de entidad a partir de sus 7 cifras */
	private static int controlEntidad(String cifras) {
		int suma = 0;
		for (int i = 0; i < 7; i++) {
			int cifra = cifras.charAt(i) - '0';
			if (i % 2 == 0) {
				cifra *= 2;
				suma += cifra / 10 + cifra % 10;
			} else {
				suma += cifra;
			}
		}
		// Digits at even positions are doubled and their two figures added. For 5881850:
		// 1+8+7+1+7+5+0 = 29, and (10 - 9) % 10 = 1, so A58818501 is correct. The outer % 10 turns
		// a sum ending in 0 into 0, not 10.
		return (10 - suma % 10) % 10;
	}
}
