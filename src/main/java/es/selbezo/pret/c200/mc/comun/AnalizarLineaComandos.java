/*
 * Parses arguments of the form /X:value against parameter definitions registered beforehand with
 * setParametro. parse checks each argument's shape and letter and stores its value in the matching
 * Parametro. It then checks that mandatory parameters have a given value and optional ones a value
 * or default, that unique values are not repeated, and that values are allowed. The first failure
 * becomes an AnalizarLineaComandoException with a numbered message. getParametro is read after
 * parse and returns the given value, else the default.
 */
package es.selbezo.pret.c200.mc.comun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Analiza la linea de Comandos.
 *
 *
 */
public class AnalizarLineaComandos {

    private static final String NUM_ERROR1 = "0001";
    private static final String TEXTO_ERROR1 = " Error en el formato de parámetro";
    private static final String NUM_ERROR2 = "0002";
    private static final String TEXTO_ERROR2 = " Error, este nombre de parámetro no existe";
    private static final String NUM_ERROR3 = "0003";
    private static final String TEXTO_ERROR3 = " Error, Tiene un parámetro con valor obligatorio";
    private static final String NUM_ERROR4 = "0004";
    private static final String NUM_ERROR5 = "0005";
    private static final String TEXTO_ERROR4 = " Error, Tiene un parámetro con valor único";
    private static final String TEXTO_ERROR5 = " Error, Valor no permitido";

    /**
     * Definitions kept in registration order; validaValorUnico and buscaValorRepetido identify an
     * entry by its position in this order.
     */
    private Collection listaParametros = new ArrayList();

    /**
     * Holds the /X: form of the entry last inspected by validaValorObligatorio or
     * validaValorUnico. They return before rebuilding it, so parse can name the failing parameter.
     */
    private StringBuilder sParametro;

    /**
     * Registers a definition whose allowed values are checked through validaValores during parse.
     * Names are uppercased, but lookups ignore case; only one-letter names can match an argument.
     */
    public void setParametro(String nombres, boolean obligatorio, String valorDefecto, boolean valorUnico, String[] valores) {

        var miParam = new Parametro();

        if (nombres == null) {
            miParam.setNombre(null);
        } else {
            miParam.setNombre(nombres.toUpperCase());
        }

        miParam.setObligatorio(obligatorio);
        miParam.setValorDefecto(valorDefecto);
        miParam.setValorUnico(valorUnico);
        miParam.setValores(valores);

        listaParametros.add(miParam);

    }

    /**
     * Same as the five-argument form, but no allowed values are set.
     */
    public void setParametro(String nombres, boolean obligatorio, String valorDefecto, boolean valorUnico) {

        var miParam = new Parametro();

        if (nombres == null) {
            miParam.setNombre(null);
        } else {
            miParam.setNombre(nombres.toUpperCase());
        }

        miParam.setObligatorio(obligatorio);
        miParam.setValorDefecto(valorDefecto);
        miParam.setValorUnico(valorUnico);

        listaParametros.add(miParam);

    }

    /**
     * Returns the given value, else the default, of the named parameter; throws when it has
     * neither or was never registered. Given values exist only after parse.
     */
    public String getParametro(String nombre) throws AnalizarLineaComandoException {

        String sValor = "";

        for (Iterator it = listaParametros.iterator(); it.hasNext();) {

            var paramAux = (Parametro) it.next();

            if (paramAux.getNombre().equalsIgnoreCase(nombre)) {
                if ((paramAux.getValorParametro() != null) && (paramAux.getValorParametro() != "")) {
                    sValor = paramAux.getValorParametro();
                    break;
                }

                if ((paramAux.getValorDefecto() != null) && (paramAux.getValorDefecto() != "")) {
                    sValor = paramAux.getValorDefecto();
                    break;
                }

                throw new AnalizarLineaComandoException("ERROR");

            }

        }

        if (sValor == "") {
            throw new AnalizarLineaComandoException("ERROR");
        }

        return sValor;

    }

    /**
     *
     * @param lineaComando
     * @throws AnalizarLineaComandoException
     *             si la línea de comandos no es válida
     */
    public void parse(String[] lineaComando) throws AnalizarLineaComandoException {

        // Each argument is checked for shape, then matched to a definition, and a repeated letter
        // overwrites the earlier value. Example: /E:in.xml stores in.xml in E, while /Q:x with no
        // Q registered fails with 0002 /Q:.
        for (int i = 0; i < lineaComando.length; i++) {

            if (!validaFormatoParametro(lineaComando[i])) {
                throw new AnalizarLineaComandoException(
                        this.generaMensaje(NUM_ERROR1, lineaComando[i], TEXTO_ERROR1).toString());
            }

            if (!validaNombreParametro(lineaComando[i])) {
                throw new AnalizarLineaComandoException(
                        this.generaMensaje(NUM_ERROR2, lineaComando[i].substring(0, 3), TEXTO_ERROR2).toString());
            }

        }

        // Checks over the whole set run only after all arguments are read: missing values (0003),
        // repeated unique values (0004), disallowed values (0005).
        if (!validaValorObligatorio()) {
            throw new AnalizarLineaComandoException(this.generaMensaje(NUM_ERROR3, sParametro.toString(), TEXTO_ERROR3).toString());
        }

        if (!validaValorUnico()) {
            throw new AnalizarLineaComandoException(this.generaMensaje(NUM_ERROR4, sParametro.toString(), TEXTO_ERROR4).toString());
        }

        var mal = validaValoresPermitidos();
        if (mal != null) {
            throw new AnalizarLineaComandoException(this.generaMensaje(NUM_ERROR5, "/" + mal.getNombre() + ":", TEXTO_ERROR5).toString());
        }

    }

    /**
     * Joins code, a space with the offending argument when one is given, then the text, which
     * starts with its own space: 0001, /E:x gives 0001 /E:x Error en el formato de parámetro.
     */
    private StringBuilder generaMensaje(String sNumero, String lineaComando, String sTexto) {

        StringBuilder mesError = new StringBuilder();
        mesError.append(sNumero);
        if (lineaComando != null) {
            mesError.append(" ");
            mesError.append(lineaComando);
        }
        mesError.append(sTexto);

        return mesError;
    }

    /**
     * Requires a slash at index 0, the first colon at index 2, and at least one more character:
     * /E:a passes, /E: fails on length and /EE:a on the colon position.
     */
    private boolean validaFormatoParametro(String parametro){

        if (parametro.charAt(0) != '/') {
            return false;
        }

        int pos = parametro.indexOf(':');

        if (pos == -1) {
            return false;
        }

        if (pos != 2) {
            return false;
        }

        if (parametro.length() <= 3) {
            return false;
        }

        return true;

    }

    /**
     * Relies on the colon being at index 2: the letter is the character at index 1 and the value
     * is everything from index 3. For /S:out.xml, pos goes 2 to 1, letra is S, pos becomes 3 and
     * out.xml is stored.
     */
    private boolean validaNombreParametro(String parametro){

        int pos = parametro.indexOf(':');
        String sAux = parametro;
        String letra = sAux.substring(--pos, pos + 1);

        for (Iterator it = listaParametros.iterator(); it.hasNext();) {

            var paramAux = (Parametro) it.next();
            if (paramAux.getNombre().equalsIgnoreCase(letra)) {
                pos = pos + 2;
                paramAux.setValorParametro(sAux.substring(pos, parametro.length()));
                return true;
            }

        }

        return false;

    }

    /**
     * Fails on a mandatory entry without a given value, or an optional one with neither a value
     * nor a default.
     */
    private boolean validaValorObligatorio(){

        for (Iterator it = listaParametros.iterator(); it.hasNext();) {

            var paramAux = (Parametro) it.next();

            sParametro = new StringBuilder(4);
            sParametro.append('/');
            sParametro.append(paramAux.getNombre());
            sParametro.append(':');
            if (paramAux.isObligatorio()) {

                if (paramAux.getValorParametro() == null || "".equals(paramAux.getValorParametro())) {
                    return false;
                }

            } else if (paramAux.getValorParametro() == null || "".equals(paramAux.getValorParametro())) {
                if (paramAux.getValorDefecto() == null || "".equals(paramAux.getValorDefecto())) {
                    return false;
                }

            }

        }

        return true;

    }

    /**
     * Returns the first definition whose validaValores rejects it, or null when none does.
     */
    private Parametro validaValoresPermitidos() {

        for (Iterator it = listaParametros.iterator(); it.hasNext();) {
            Parametro paramAux = (Parametro) it.next();
            if (!paramAux.validaValores()) {
                return paramAux;
            }
        }

        return null;

    }

    /**
     * For each entry flagged unique, takes its effective value (given, else default) and fails if
     * another entry shares it; a unique entry with neither value also fails here. i is the entry's
     * position, passed on so it is skipped. E.g. /E:a.xml /R:a.xml makes parse report 0004 for
     * /E:.
     */
    private boolean validaValorUnico(){

        String cadAux;

        int i = 0;
        for (Iterator it = listaParametros.iterator(); it.hasNext();) {

            var paramAux = (Parametro) it.next();

            sParametro = new StringBuilder(4);
            sParametro.append('/');
            sParametro.append(paramAux.getNombre());
            sParametro.append(':');
            if (paramAux.isValorUnico()) {

                if (paramAux.getValorParametro() == null || "".equals(paramAux.getValorParametro())) {
                    if (paramAux.getValorDefecto() == null || "".equals(paramAux.getValorDefecto())) {
                        return false;
                    }
                    cadAux = paramAux.getValorDefecto();

                } else {
                    cadAux = paramAux.getValorParametro();
                }

                if (buscaValorRepetido(i, cadAux)) {
                    return false;
                }

            }

            i++;

        }

        return true;

    }

    /**
     * Compares cadena with the effective value of every entry except the one at position actual,
     * including entries not flagged unique.
     */
    private boolean buscaValorRepetido(int actual, String cadena){

        int j = 0;
        for (Iterator it = listaParametros.iterator(); it.hasNext();) {

            var paramAux = (Parametro) it.next();
            if (actual != j) {
                if (paramAux.getValorParametro() == null || "".equals(paramAux.getValorParametro())) {
                    if (paramAux.getValorDefecto().equals(cadena)) {
                        return true;
                    }
                } else if (paramAux.getValorParametro().equals(cadena)) {
                    return true;
                }

            }

            j++;

        }

        return false;

    }

}
