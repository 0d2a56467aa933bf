/*
 * Stores a perceptor's input data and result figures as named fields and lets callers reach any of
 * them by its field name through reflection. getValor and setValor look the name up among the
 * runtime class's declared fields and convert by the field's type: text is parsed into BigDecimal,
 * int or boolean on the way in, and BigDecimal, Integer, Boolean and list values come back as new
 * objects on the way out. Indexed variants reach single elements of the boolean array and of the
 * lists. borraDatos resets every field by type and then restores four fixed strings. A shared
 * error list collects validation errors that isCorrecto and getErrores report.
 */
package es.selbezo.pret.c170.imp.bean;

import es.selbezo.adht.jdit.api.ADHT_JDIT_Factory;
import es.selbezo.pret.c170.api.bean.AscendienteBean;
import es.selbezo.pret.c170.api.bean.DescendienteBean;
import es.selbezo.pret.c170.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c170.api.bean.PerceptorBean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field names double as the "partida" keys of the reflective accessors, so renaming a field
 * changes the key callers must pass.
 */
public class PerceptorBeanImpl implements PerceptorBean {

    /**
     * Collected validation errors; an empty or null list means the data is considered correct by
     * isCorrecto.
     */
    private List<ErrorValidacionBean> err = new ArrayList<ErrorValidacionBean>();
    
    protected String NIFRET = "00000004G"; // Nº DE IDENTIFICACIÓN FISCAL DEL RETENEDOR
    protected String APERET = "ESPAÑOL ESPAÑOL JUAN"; // APELLIDOS Y NOMBRE O RAZÓN SOCIAL DEL RETENEDOR
    protected String NIFPER = ""; // Nº DE IDENTIFICACIÓN FISCAL DEL PERCEPTOR
    protected String APEPER = "ESPAÑOL ESPAÑOL JUAN"; // APELLIDOS Y NOMBRE DEL PERCEPTOR
    protected int ANOPER; // Año de nacimiento del perceptor
    protected int SITUPER = 1;
    protected int SITUFAM = 3;
    protected String NIFCON = "";
    protected int CONTRATO = 1;
    protected int DISCAPER;
    protected boolean MOVILPER;
    protected boolean RESICEME;
    protected boolean MOVIL;
    /**
     * Every BigDecimal field starts at CERO, and setValor never stores null into one: a null value
     * fails the String cast path and is only logged. So getValor on these fields returns a number
     * unless a reflective failure occurs.
     */
    protected BigDecimal RETRIB = CERO;
    protected BigDecimal IRREGULAR1 = CERO;
    protected BigDecimal IRREGULAR2 = CERO;
    protected BigDecimal COTIZACIONES = CERO;
    protected BigDecimal GASTOSGEN = CERO;
    protected BigDecimal INCREGASMOVIL = CERO;
    protected BigDecimal INCREGASDISTRA = CERO;
    protected BigDecimal OTROSGASTOS = CERO;
    protected BigDecimal GASTOS = CERO;
    protected BigDecimal MINOPAGO = CERO;
    protected BigDecimal MINOPAGOA = CERO;
    protected boolean RENCEME;
    protected boolean PRESVIV;
    protected boolean MINORADO;
    protected BigDecimal CONYUGE = CERO;
    protected BigDecimal ANUALIDADES = CERO;
    /**
     * List fields can become null through borraDatos or through setValor with a null list, which
     * is why the getters below recreate them lazily.
     */
    protected List<DescendienteBean> descendientes = new ArrayList<DescendienteBean>();
    private List<DescendienteBean> descendientesOrdenados = new ArrayList<DescendienteBean>();
    protected List<AscendienteBean> ascendientes = new ArrayList<AscendienteBean>();
    protected boolean REGULARIZACION;
    /**
     * Twelve flags read and written one at a time through the indexed getValor/setValor;
     * borraDatos replaces the array with a new all-false one of the same length.
     */
    protected boolean CAUSA[] = new boolean[12]; // causas regularización
    protected BigDecimal PERCIBIDO = CERO; // retribucion regularizada
    protected BigDecimal RETENIDO = CERO; // Retenciones regularizadas
    protected BigDecimal RETRIBA = CERO;
    protected BigDecimal IMPORTEA = CERO;
    protected boolean RENCEMEA;
    protected BigDecimal BASEA = CERO;

    protected BigDecimal RNT = CERO;
    protected BigDecimal RNTREDU = CERO;
    protected BigDecimal MINPER = CERO;
    protected BigDecimal MINCON = CERO;
    protected BigDecimal MINDES = CERO;
    protected BigDecimal MINDESG = CERO;
    protected BigDecimal MINDES3 = CERO;
    protected BigDecimal RED20 = CERO;
    protected BigDecimal RED65 = CERO;
    protected BigDecimal RED75 = CERO;
    protected BigDecimal REDIS = CERO;
    protected BigDecimal PER65 = CERO;
    protected BigDecimal AS65 = CERO;
    protected BigDecimal PER75 = CERO;
    protected BigDecimal AS75 = CERO;
    protected BigDecimal MINAS = CERO;
    protected BigDecimal DISPER = CERO;
    protected BigDecimal MINDISC = CERO;
    protected BigDecimal DISAS = CERO;
    protected BigDecimal DISDES = CERO;
    protected BigDecimal ASISPER = CERO;
    protected BigDecimal ASISAS = CERO;
    protected BigDecimal ASISDES = CERO;
    protected BigDecimal MDISDEAS = CERO;
    protected BigDecimal MINDIS = CERO;
    protected BigDecimal MINPERFA = CERO;
    protected BigDecimal REDU = CERO;
    protected BigDecimal PENSION = CERO;
    protected BigDecimal HIJOS = CERO;
    protected BigDecimal DESEM = CERO;
    protected BigDecimal BASE = CERO;
    protected BigDecimal CUOTA1 = CERO;
    protected BigDecimal CUOTA2 = CERO;
    protected BigDecimal CUOTA = CERO;
    protected BigDecimal TIPO = CERO;
    protected BigDecimal TIPOREG = CERO;
    protected BigDecimal TIPOA = CERO;
    protected BigDecimal IMPORTEREG = CERO;
    protected BigDecimal DIFERENCIAPOSITIVA = CERO;
    protected BigDecimal IMPORTE = CERO;

    protected int NUMDES3;
    /**
     * Private fields are still reachable by name through getValor and setValor, because the
     * reflective lookup runs inside this class.
     */
    private int NUMDESMAS3;
    private int NUMDESMAS3EN;
    private int NUMDES3EN;
    protected int NUMDES325;
    private int NUMDES325EN;
    private String COMHIJO1 = "";
    private String COMHIJO2 = "";
    private String COMHIJO3 = "";
    protected int NUMDES3365;
    private int NUMDES3365EN;
    protected int NUMDESMOV;
    protected int NUMDESMOVEN;
    protected int NUMDES65;
    protected int NUMDES65EN;
    protected int NUMDES;
    protected int NUMAS;
    protected int NUMAS3365;
    protected int NUMAS3365EN;
    protected int NUMASMOV;
    protected int NUMASMOVEN;
    protected int NUMAS65;
    protected int NUMAS65EN;
    protected int NUMAS65A;
    protected int NUMAS65AEN;
    protected int NUMAS75A;
    protected int NUMAS75AEN;
    protected BigDecimal MINPERFAA = CERO;
    protected boolean EXENTOS;
    protected boolean CEUMELI;
    protected BigDecimal CUOTACM = CERO;

    @Override
    public Object getValor(final String partida) {
        try {
            final Class<? extends PerceptorBeanImpl> clazz = getClass();
            final Field field = clazz.getDeclaredField(partida);
            final Class<?> fieldType = field.getType();
            final Object value = field.get(this);
            Object retValue = null;
            // Arrays are checked first and handed back as the live array, so writing into the
            // result changes the bean.
            if (fieldType.isArray()) {
                retValue = value;
            } else if (fieldType.isAssignableFrom(BigDecimal.class)) {
                // Rebuilding from toString gives a new BigDecimal with the same value and scale.
                retValue = new BigDecimal(value.toString());
            } else if (fieldType.isAssignableFrom(int.class)) {
                final String intVal = value.toString();
                retValue = new Integer(intVal);
            } else if (fieldType.isAssignableFrom(boolean.class)
                    || fieldType.isAssignableFrom(boolean.class)) {
                retValue = new Boolean(value.toString());
            } else if (fieldType.isAssignableFrom(ArrayList.class)) {
                @SuppressWarnings("rawtypes")
				final 
                List l = (List) value;
                retValue = ((ArrayList<?>) l).clone();
            } else {
                // Strings and other field types are returned as stored.
                retValue = value;
            }
            return retValue;
        } catch (Exception ex) {
            ADHT_JDIT_Factory.getContextoSrv().getLog().severe(ex.getMessage());
            return null;
        }
    }

    @Override
    public void setValor(final String partida, Object valor) {
        try {
            final Class<? extends PerceptorBeanImpl> clazz = getClass();
            final Field field = clazz.getDeclaredField(partida);
            final Class<?> fieldType = field.getType();
            Object objectValue = null;

            if (fieldType.isAssignableFrom(BigDecimal.class)) {
                if (valor instanceof BigDecimal) {
                    objectValue = valor;
                } else {
                    // Non-String, non-BigDecimal input throws ClassCastException here and is only
                    // logged.
                    final String num = (String) valor;
                    if (num.equals("")) {
                        objectValue = CERO;
                    } else {
                        // A decimal comma is accepted: "12,5" becomes "12.5" and then 12.50 after
                        // setScale(2).
                        valor = num.replace(',', '.');
                        BigDecimal aux;
                        // setScale(2) without a rounding mode throws ArithmeticException for more
                        // than two decimals, e.g. "1.234", so such input leaves the field
                        // untouched.
                        aux = new BigDecimal((String) valor).setScale(2);
                        // Any zero, e.g. "0.00" or "-0", is normalised to the shared CERO
                        // instance.
                        if (aux.doubleValue() == 0) {
                            objectValue = CERO;
                        } else {
                            objectValue = aux;
                        }
                        aux = null;
                    }
                }
            } else if (fieldType.isAssignableFrom(int.class)) {
                if (valor instanceof Integer) {
                    objectValue = valor;
                } else {
                    // An empty string counts as 0; other non-numeric text throws
                    // NumberFormatException and is only logged.
                    if (((String) valor).equals("")) {
                        valor = "0";
                    }
                    objectValue = new Integer((String) valor);
                }
            } else if (fieldType.isAssignableFrom(boolean.class)) {
                if (valor instanceof Boolean) {
                    objectValue = valor;
                } else {
                    // Any text other than exactly "0" gives true, so "1", "S" and even "false" all
                    // set the field to true.
                    objectValue = new Boolean(!valor.toString().equals("0"));
                }
            } else if (fieldType.isAssignableFrom(List.class)) {
                // The list object itself is stored, not a copy, so later changes by the caller
                // show up in the bean; a null value is stored as null.
                field.set(this, valor);
                return;
            } else {
                // String and array fields take the value as given; a mismatched type makes
                // Field.set throw IllegalArgumentException, which is logged.
                objectValue = valor;
            }
            field.set(this, objectValue);
        } catch (Exception e) {
            ADHT_JDIT_Factory.getContextoSrv().getLog().severe(e.getMessage());
        }

    }

    @Override
    public Object getValor(final String partida, final int indice) {
        Object objectValue = null;
        try {
            final Class<? extends PerceptorBeanImpl> clazz = getClass();
            final Field field = clazz.getDeclaredField(partida);
            final Class<?> fieldType = field.getType();

            if (fieldType.isArray()) {
                objectValue = Array.get(field.get(this), indice);
            } else if (fieldType.isAssignableFrom(List.class)) {
                @SuppressWarnings("unchecked")
				final
                List<Object> list = (List<Object>) field.get(this);
                if ((indice >= 0) && (indice < list.size())) {
                    objectValue = list.get(indice);
                } else {
                    objectValue = null;
                }
            }
        } catch (Exception e) {
            ADHT_JDIT_Factory.getContextoSrv().getLog().severe(e.getMessage());
            objectValue = null;
        }
        return objectValue;
    }

    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void setValor(final String partida, final Object valor, final int indice) {
        try {
            final Class clazz = getClass();
            final Field field = clazz.getDeclaredField(partida);
            final Class fieldType = field.getType();
            if (fieldType.isArray()) {
                // Unlike the non-indexed setter, this parses with Boolean: only text equal to
                // "true", ignoring case, gives true, and "1" gives false. A null value throws and
                // is logged.
                final Boolean boolVal = new Boolean(valor.toString());
                Array.set(field.get(this), indice, boolVal);
            } else if (fieldType.isAssignableFrom(List.class)) {
                final List<Object> list = (List<Object>) field.get(this);
                // A negative index is ignored without error.
                if (indice < 0) {
                    return;
                } else if ((indice < list.size()) || (valor == null)) {
                    if (valor != null) {
                        list.set(indice, valor);
                    } else {
                        list.remove(indice);
                    }
                } else {
                    // An index at or past the end appends instead of padding: with two entries,
                    // index 5 stores the value at position 2.
                    list.add(valor);
                }
            }
        } catch (Exception e) {
            ADHT_JDIT_Factory.getContextoSrv().getLog().severe(e.getMessage());
        }
    }

    @Override
    public AscendienteBean createAscendienteBean(final Integer anioNacimiento,
            final Integer convivencia, final Integer discapacidad,
            final boolean movilidadReducida) {
        // Builds a standalone ascendant; it is not added to the ascendientes list, which callers
        // do through the indexed setValor or the returned list.
        return new AscendienteBeanImpl(anioNacimiento, convivencia,
                discapacidad, movilidadReducida);
    }

    @Override
    public DescendienteBean createDescendienteBean(
            final Integer anioNacimiento, final Integer anioAdopcion,
            final boolean porEntero, final Integer discapacidad,
            final boolean movilidadReducida) {
        return new DescendienteBeanImpl(anioNacimiento, anioAdopcion,
                porEntero, discapacidad, movilidadReducida);
    }

    @Override
    public AscendienteBean createAscendienteBean() {
        // Default ascendant with zero year, cohabitation and disability values and no reduced
        // mobility.
        return new AscendienteBeanImpl(0, 0, 0, false);
    }

    @Override
    public DescendienteBean createDescendienteBean() {
        // Default descendant with all numeric values zero and both flags false.
        return new DescendienteBeanImpl(0, 0, false, 0, false);
    }

    @Override
    public List<DescendienteBean> getDescendientes() {
        if (descendientes == null) {
            descendientes = new ArrayList<DescendienteBean>();
        }
        return descendientes;
    }

    public void setDescendientes(List<DescendienteBean> descendientes) {
    }
    
    @Override
    public List<AscendienteBean> getAscendientes() {
        if (ascendientes == null) {
            ascendientes = new ArrayList<AscendienteBean>();
        }
        return ascendientes;
    }

    public void setAscendientes(List<AscendienteBean> ascendientes) {
        // Stores the given list reference; null is allowed and replaced by an empty list on the
        // next getAscendientes call.
        this.ascendientes = ascendientes;
    }

    /**
     * Lazily recreates the list after borraDatos or another path has set it to null.
     */
    public List<DescendienteBean> getDescendientesOrdenados() {
        if (descendientesOrdenados == null) {
            descendientesOrdenados = new ArrayList<DescendienteBean>();
        }
        return descendientesOrdenados;
    }

    @Override
    public BigDecimal getValorAsBigDecimal(final String partida) {
        final Object valor = getValor(partida);
        if (valor instanceof BigDecimal) {
            return (BigDecimal) valor;
        } else {
            throw new IllegalArgumentException("La partida " + partida + " no es un BigDecimal");
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void borraDatos() {

        // The lists and the cause array are rebuilt first so they are non-null even if the
        // reflective loop fails part way.
        descendientes = null;
        descendientesOrdenados = null;
        descendientesOrdenados = getDescendientesOrdenados();
        ascendientes = null;
        ascendientes = getAscendientes();
        CAUSA = new boolean[12];
        
        try {

            Class c = getClass();
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                int modifiers = fields[i].getModifiers();
                // Final fields are skipped because Field.set cannot change them.
                if (!Modifier.isFinal(modifiers)) {
                    Class fieldType = fields[i].getType();
                    // The type tests are ordered: String fields reach only their own branch, and
                    // List-typed fields match the List test, so err is also replaced by a new
                    // empty list here.
                    if (fieldType.isAssignableFrom(BigDecimal.class)) {
                        fields[i].set(this, CERO);
                    } else if (fieldType.isAssignableFrom(int.class)) {
                        fields[i].set(this, new Integer(0));
                    } else if (fieldType.isAssignableFrom(boolean.class)) {
                        fields[i].set(this, new Boolean(false));
                    } else if (fieldType.isAssignableFrom(String.class)) {
                        fields[i].set(this, "");
                    } else if (fieldType.isAssignableFrom(List.class)) {
                        // la lista "vistas" no se vacía
                        if(!fields[i].getName().equals("vistas")){
                            fields[i].set(this, new ArrayList<Object>());
                        }
                        
                    } else if (fieldType.isArray()) {
                        // Array fields are recreated as twelve-element boolean arrays, matching
                        // CAUSA.
                        fields[i].set(this, Array.newInstance(boolean.class, 12));
                    }
                }

            }
            // valores fijos
            NIFRET = "00000004G";
            // The loop blanked all Strings, so the fixed retainer and perceptor values are put
            // back afterwards.
            APERET = "ESPAÑOL ESPAÑOL JUAN";
            NIFPER = "";
            APEPER = "ESPAÑOL ESPAÑOL JUAN";
            fields = null;
            // Clears err, which the loop has already replaced, keeping the error state consistent
            // with the reset data.
            resetErrores();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void resetErrores() {
        // Recreates the list when it is null so the clear and later additions always have a list
        // to work on.
        if (err == null) {
        	err = new ArrayList<ErrorValidacionBean>();
        }	
        err.clear();
    }
    
    @Override
    public void addError(ErrorValidacionBeanImpl errorValidacionBeanImpl) {
        // Errors added while err is null are dropped silently.
        if (err != null) {
        	err.add(errorValidacionBeanImpl);
        }
	}    
    
    @Override
    public boolean isCorrecto() {
        // True when no error has been recorded since the last resetErrores or borraDatos.
        if ((err == null) || (err.size() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<? extends ErrorValidacionBean> getErrores() {
        // Read-only view over the live list: errors added later through addError appear in it, but
        // callers cannot modify it.
        return Collections.unmodifiableList(err);
    }
    

}
