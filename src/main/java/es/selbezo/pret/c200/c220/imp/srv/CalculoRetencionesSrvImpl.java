/*
 * Validates and computes the yearly withholding for one recipient of employment income held in a
 * PerceptorBean. Inputs and intermediate results are read and written by string key through
 * getValor, getValorAsBigDecimal and setValor, and formula steps are logged as text with
 * escribirDesarrollo. validar first derives descendant and ascendant counts, the sorted descendant
 * list and the regularizacion flag, then records coded ErrorValidacionBeanImpl entries and returns
 * whether the error list is empty. calcular runs a fixed chain of private steps, each reading keys
 * written by earlier ones, from deductible expenses through the bracket cuota in escala to the
 * rate tipo, the amount importe and, when regularizacion is set, their recalculation.
 * validarPostCalculos and the aviso methods check or warn on keys that calcular wrote, and static
 * helpers check the character sets of names.
 */
package es.selbezo.pret.c200.c220.imp.srv;

import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.PORCENTAJE2;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MAXIMO_CEUTA_N2021_RD;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MAXIMO_N2021_RD;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MINIMO_PEONADAS;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MINIMO_PEONADAS_CEUTA;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MINIMO_RELACIONESPECIAL_CEUTA;
import static es.selbezo.pret.c200.api.bean.PerceptorBeanTipos.TIPO_MINIMO_REL_ESPECIALES;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import es.selbezo.pret.c200.api.bean.AscendienteBean;
import es.selbezo.pret.c200.api.bean.DescendienteBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean;
import es.selbezo.pret.c200.api.bean.ErrorValidacionBean.TipoErrorValidacion;
import es.selbezo.pret.c200.api.bean.PerceptorBean;
import es.selbezo.pret.c200.api.bean.PerceptorBeanTipos;
import es.selbezo.pret.c200.c220.api.srv.CalculoRetencionesSrv;
import es.selbezo.pret.c200.imp.bean.AscendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.DescendienteBeanImpl;
import es.selbezo.pret.c200.imp.bean.ErrorValidacionBeanImpl;
import es.selbezo.pret.c200.imp.bean.PerceptorBeanImpl;
import es.selbezo.pret.c200.util.ValidaNif;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Implementación de la interfaz <code>CalculoRetencionesSrv</code>.
 */
public class CalculoRetencionesSrvImpl implements CalculoRetencionesSrv {

    private static final long serialVersionUID = 1L;
    /**
     * Suffix appended after "causa de " to build the R9083 and R9084 messages in
     * validarPostCalculos.
     */
    private static final String REGULARIZACION_CONSIGNADA = "regularización consignada.";
    private static final String REGULARIZACION_INCOMPATIBLES_ENTRE_SI = "Ha seleccionado causas de regularización incompatibles entre sí.";
    /** Valores validos para el Nif */
    public static final String VALIDOSNIF = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /** Constante a 33007.20. */
    private static final BigDecimal LIMITE_33007_CON_20 = new BigDecimal(
            "33007.20");
    /** Constante a 22.000,00. */
    private static final BigDecimal LIMITE_22000 = new BigDecimal("22000.00");
    /** Constante a 0,43. */
    private static final BigDecimal LIMITE = new BigDecimal("0.43");
    /** Constante a 0,02. */
    private static final BigDecimal CERODOS = new BigDecimal("0.02");
    /** Constante a 1.200,00. */
    private static final BigDecimal BD1200 = new BigDecimal("1200.00");
    /** Constante a 600,00. */
    private static final BigDecimal BD600 = new BigDecimal("600.00");
    /** Constante a 0,3. */
    private static final BigDecimal BD030 = new BigDecimal("0.30");
    /** Constante a 90.000,00. */
    private static final BigDecimal BD90000 = new BigDecimal("90000.00");
    /** Constante a 5.550,00. */
    private static final BigDecimal BD5550 = new BigDecimal("5550.00");
    /** Constante a 2.000,00. */
    private static final BigDecimal BD2000 = new BigDecimal("2000.00");
    /** Constante a 1.400,00. */
    private static final BigDecimal BD1400 = new BigDecimal("1400.00");
    /** Constante a 8.100,00. */
    private static final BigDecimal BD8100 = new BigDecimal("8100.00");
    /** Constante a 7.750,00. */
    private static final BigDecimal BD7750 = new BigDecimal("7750.00");
    /** Constante a 3.500,00. */
    private static final BigDecimal BD3500 = new BigDecimal("3500.00");
    /** Constante a 1.150,00. */
    private static final BigDecimal BD1150 = new BigDecimal("1150.00");
    /** Constante a 2.400,00. */
    private static final BigDecimal BD2400 = new BigDecimal("2400.00");
    /** Constante a 2.700,00. */
    private static final BigDecimal BD2700 = new BigDecimal("2700.00");
    /** Constante a 4.000,00. */
    private static final BigDecimal BD4000 = new BigDecimal("4000.00");
    /** Constante a 4.500,00. */
    private static final BigDecimal BD4500 = new BigDecimal("4500.00");
    /** Constante a 2.800,00. */
    private static final BigDecimal BD2800 = new BigDecimal("2800.00");
    /** Constante a 9.000,00. */
    private static final BigDecimal BD9000 = new BigDecimal("9000.00");
    /** Constante a 3.000,00. */
    private static final BigDecimal BD3000 = new BigDecimal("3000.00");
    /** Constante a 1.980,00. */
    private static final BigDecimal BD1980 = new BigDecimal("1980.00");
    /** Constante a 2,00. */
    private static final BigDecimal BD2 = new BigDecimal("2.00");
    /** Constante a 5.565,00. */
    private static final BigDecimal BD5565 = new BigDecimal("5565.00");
    /** Constante a 13.115,00. */
    private static final BigDecimal BD13115 = new BigDecimal("13115.00");
    /** Constante a 16.825,00. */
    private static final BigDecimal BD16825 = new BigDecimal("16825.00");
    /** Constante a 1,5. */
    private static final BigDecimal BD15 = new BigDecimal("1.5");
    /** Constante a 0,40. */
    private static final BigDecimal BD040 = new BigDecimal("0.40");
    /** Constante a 660,14. */
    private static final BigDecimal BD66014 = new BigDecimal("660.14");
    /** Constante a 12.450,00. */
    private static final BigDecimal BD12450 = new BigDecimal("12450.00");
    /** Constante a 0,19. */
    private static final BigDecimal BD019 = new BigDecimal("0.19");
    /** Constante a 20.200,00. */
    private static final BigDecimal BD20200 = new BigDecimal("20200.00");
    /** Constante a 2.365,50. */
    private static final BigDecimal BD236550 = new BigDecimal("2365.50");
    /** Constante a 0,24. */
    private static final BigDecimal BD024 = new BigDecimal("0.24");
    /** Constante a 60.000,00. */
    private static final BigDecimal BD60000 = new BigDecimal("60000.00");
    /** Constante a 8.725,50. */
    private static final BigDecimal BD872550 = new BigDecimal("8725.50");
    /** Constante a 0,45. */
    private static final BigDecimal BD045 = new BigDecimal("0.45");
    /** Constante a 17.901,50. */
    private static final BigDecimal BD1790150 = new BigDecimal("17901.50");
    /** Constante a 0,47. */
    private static final BigDecimal BD047 = new BigDecimal("0.47");
    /** Constante a 300.000,00. */
    private static final BigDecimal BD300000 = new BigDecimal("300000.00");
    /** Constante a 125.901,50. */
    private static final BigDecimal BD12590150 = new BigDecimal("125901.50");
    /** Constante a 35.200,00. */
    private static final BigDecimal BD35200 = new BigDecimal("35200.00");
    /** Constante a 4225,50. */
    private static final BigDecimal BD42255 = new BigDecimal("4225.50");
    /** Constante a 0,37. */
    private static final BigDecimal BD037 = new BigDecimal("0.37");
    /** Constante al literal descendiente "Por Mitad". */
    private static final String POR_MITAD = "Por mitad";
    /** Constante al literal descendiente "Por Entero". */
    private static final String POR_ENTERO = "Por entero";
    /** Constante al identificador "descendientesOrdenados". */
    private static final String DESCENDIENTES_ORDENADOS = "descendientesOrdenados";
    /** Constante otros errores "retriba". */
    private static final String ERR_RETRIBA = "retriba"; //Retribuciones totales anuales consideradas con anterioridad a la regularización  
    /** Constante otros errores "minorado". */
    private static final String ERR_MINORADO = "minorado";
    /** Constante otros errores "minopagoa". */
    private static final String ERR_MINOPAGOA = "minopagoa";
    /** Constante otros errores "tipoa". */
    private static final String ERR_TIPOA = "tipoa";
    /** Constante otros errores "minperfaa". */
    private static final String ERR_MINPERFAA = "minperfaa";
    /** Constante otros errores "basea". */
    private static final String ERR_BASEA = "basea";
    /** Constante otros errores "causa". */
    private static final String ERR_CAUSA = "causa";
    /** Constante otros errores "presviv". */
    private static final String ERR_PRESVIV = "presviv";
    /** Constante otros errores "descendientes". */
    private static final String ERR_DESCENDIENTES = "descendientes";
    /** Constante otros errores "nifcon". */
    private static final String ERR_NIFCON = "nifcon";
    /** Constante otros errores "anoper". */
    private static final String ERR_ANOPER = "anoper";
    /** Constante otros errores "nifper". */
    private static final String ERR_NIFPER = "nifper";
    /** Constante otros errores "nifret". */
    private static final String ERR_NIFRET = "nifret";
    /** Constante otros errores "situfam". */
    private static final String ERR_SITUFAM = "situfam"; //Situación familiar del contribuyente
    /** Constante otros errores "percibido". */
    private static final String ERR_PERCIBIDO = "percibido";
    /** Constante otros errores "retrib". */
    private static final String ERR_RETRIB = "retrib";
    /** Constante otros errores "irregular1". */
    private static final String ERR_IRREGULAR1 = "irregular1";

    /**
     * Threshold table shared by rendimientosExentosDeRetencion and the cuota limit in
     * rendimientosSujetosARetencion, chosen by situfam and numdes: situfam 1 uses BD15947 for one
     * descendant and BD17100 for more; situfam 2 uses BD15456, BD16481 and BD17634 for zero, one
     * and more; situfam 3 uses BD14000, BD14516 and BD15093 the same way. BD17634 is the largest
     * value and also serves as the outer exemption test.
     */
    private static final BigDecimal BD17634 = new BigDecimal("17634.00");
    private static final BigDecimal BD15947 = new BigDecimal("15947.00");
    private static final BigDecimal BD17100 = new BigDecimal("17100.00");
    private static final BigDecimal BD15456 = new BigDecimal("15456.00");
    private static final BigDecimal BD16481 = new BigDecimal("16481.00");
    private static final BigDecimal BD14000 = new BigDecimal("14000.00");
    private static final BigDecimal BD14516 = new BigDecimal("14516.00");
    private static final BigDecimal BD15093 = new BigDecimal("15093.00");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validar(final PerceptorBean perceptorBean,
            boolean desdeFichero) {
        // Runs first because the counts it stores, such as numdes read below for R9014, and the
        // descendientesOrdenados list are read later by validar and by calcular. Within this class
        // only validar calls it, so calcular works on whatever the last validar run stored.
        calculoYComputoDeDescendientes(perceptorBean);
        // Stores the ascendant counts under numas and related keys; the loop further down reads
        // the same ascendientes list again for R9023.
        calculoYComputoDeAscendientes(perceptorBean);

        // Stores the regularizacion flag from the causa array; the large branch near the end of
        // validar, the regularization pass in calcular and every aviso method branch on this flag.
        setRegularizacion(perceptorBean);

        ValidaNif vln;
        int resul;
        // R9002 ERR_NIFRET "El NIF del retenedor es incorrecto."
        if (perceptorBean.getErr() == null) {
            perceptorBean.borrarErr();
        }
        // One ValidaNif instance is reused for the retenedor, perceptor and cónyuge NIFs, and each
        // isOk read below follows a checkNif call on the NIF being tested.
        vln = new ValidaNif();
        String nifRet = (String) perceptorBean.getValor(ERR_NIFRET);
        // A result of -1 from checkNif, or isOk returning false, is treated as an invalid NIF in
        // the chain below.
        resul = vln.checkNif(nifRet);
        // The checks form an else-if chain, so at most one of R9001, R9002 and R9003 is recorded:
        // empty first, then characters outside VALIDOSNIF, then the ValidaNif result. trim makes a
        // NIF of only spaces count as empty, but validaNifMayus sees the untrimmed value, so
        // leading or trailing spaces give R9002.
        if ("".equals(nifRet.trim())) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9001",
                    "No existe NIF del retenedor.", ERR_NIFRET, -1));
        } else if (!validaNifMayus(nifRet)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9002",
                    "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
        } else if (resul == -1 || vln.isOk() == false) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9003",
                    "El NIF del retenedor es incorrecto.", ERR_NIFRET, -1));
        }

        String nifRetenedor = (String) perceptorBean.getValor(ERR_NIFRET);
        String nombreRetenedor = (String) perceptorBean.getValor("aperet");
        // The name check runs only when both the retenedor NIF and the name aperet are present;
        // the empty test on the name does not trim it.
        if (!"".equals(nifRetenedor.trim()) && !"".equals(nombreRetenedor)){
        resul = vln.checkNif(nifRetenedor);
        // A NIF that esPersonaFisica accepts needs a name made only of characters esAlfabeticoAEAT
        // accepts; any other NIF allows the wider esAlfanumericaAEAT set, which adds digits, ';'
        // and '/'. Example: a name containing '2' passes under a company NIF but gives R9004 under
        // a natural-person NIF.
        if ((vln.esPersonaFisica(resul, false) && !esAlfabeticoAEAT(nombreRetenedor))
                || (!vln.esPersonaFisica(resul, false) && !esAlfanumericaAEAT(nombreRetenedor))) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9004", "Nombre del retenedor incorrecto.", ERR_NIFPER, -1));

        }
    }
        // R9007 ERR_NIFPER "El NIF del percepto es incorrecto"
        String nifPer = (String) perceptorBean.getValor(ERR_NIFPER);
        // The perceptor must be a natural person: an empty NIF or one esPersonaFisica rejects
        // gives R9005 and stops the chain, so the upper-case check (R9006) and the ValidaNif check
        // (R9007) only run on a NIF already classed as a natural person.
        resul = vln.checkNif(nifPer);
        if ("".equals(nifPer.trim()) || !vln.esPersonaFisica(resul, false)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9005", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1));
        } else if (!validaNifMayus(nifPer)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9006", "NIF del perceptor obligatorio de persona física.", ERR_NIFPER, -1));
        } else if (resul == -1 ||  vln.isOk()==false) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9007", "NIF del perceptor incorrecto.", ERR_NIFPER, -1));
        }

        // An unset birth year (0) gets R9011 when the data comes from a file and R9010 otherwise;
        // the flag then skips the range check so only one year error is recorded for it.
        boolean bValidarRangoAnio = true;
        Integer anioPer = (Integer) perceptorBean.getValor(ERR_ANOPER);
        if (anioPer.intValue() == 0) {
            if(desdeFichero){                
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9011",
                    "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
            }
            else{
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9010",
                    "Año de nacimiento del perceptor obligatorio.", ERR_ANOPER, -1));
            }

            bValidarRangoAnio = false;
        }
        if (bValidarRangoAnio) {
            // Years outside the hard-coded bounds give R9012; both bounds themselves are accepted.
            if (anioPer.intValue() < 1905 || anioPer.intValue() > 2022) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9012",
                        "Año nacimiento perceptor incorrecto.", ERR_ANOPER, -1));
            }
        }

        // R9013 "Situación familiar del perceptor, obligatoria."
        int situFam = (Integer) perceptorBean.getValor(ERR_SITUFAM);
        // Valid situations are 1, 2 and 3. R9014 and the cónyuge checks below still run on the
        // same value even when R9013 was recorded.
        if (situFam < 1 || situFam > 3) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9013",
                    "La situación familiar del perceptor es obligatoria.", ERR_SITUFAM, -1));
        }

        int numDes = (Integer) perceptorBean.getValor("numdes");
        // numdes is the count stored by calculoYComputoDeDescendientes at the top of validar,
        // which counts every listed descendant, not only those that qualify for a minimum.
        if (situFam == 1 && numDes == 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9014",
                    "La situación familiar \"1\" exige que el contribuyente tenga al menos un descendiente que dé derecho a la reducción de la tributación conjunta para familias monoparentales.", ERR_SITUFAM, -1));
        }

        // R9016 ERR_NIFCON "El NIF del cónyuge es incorrecto."
        // R9018  "El NIF del cónyuge ha de ser de persona física."
        // R9019  ERR_NIFCON "El NIF del cónyuge no puede ser el mismo que el del contribuyente."
        if (situFam == 2) {
            // Only situation 2 requires a spouse NIF, and the chain records the first failing
            // rule: empty (R9015), characters outside VALIDOSNIF (R9016), ValidaNif rejection
            // (R9017), not a natural person (R9018), equal to the perceptor NIF (R9019). The last
            // test is an exact string comparison on untrimmed values.
            String nifCon = (String) perceptorBean.getValor(ERR_NIFCON);
            resul = vln.checkNif(nifCon);
            if ("".equals(nifCon.trim())) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9015",
                        "NIF del cónyuge obligatorio.", ERR_NIFCON, -1));
            } else if (validaNifMayus(nifCon) == false) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9016",
                        "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));
            } else if (resul == -1 || vln.isOk()==false) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9017",
                        "El NIF del cónyuge es incorrecto.", ERR_NIFCON, -1));
            } else if (vln.esPersonaFisica(resul, false) == false) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9018",
                        "El NIF del cónyuge ha de ser de persona física.", ERR_NIFCON, -1));
            } else if (nifCon.equals(nifPer)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9019",
                        "El NIF del cónyuge no puede ser el mismo que el del contribuyente.", ERR_NIFCON, -1));
            }
        }
        vln = null;

        // R9020 "Situación laboral del perceptor incorrecta."
        int situPer = (Integer) perceptorBean.getValor("situper");
        // Valid situper codes are 1 to 4. Only situper 1 also requires a contrato from 1 to 4; for
        // other situper values contrato is not checked here.
        if (situPer != 1 && situPer != 2 && situPer != 3 && situPer != 4) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9020",
                    "Situación laboral del perceptor incorrecta.", "situper", -1));
        }
        //R9021 "Tipo de contrato incorrecto."
        int contrato = (Integer) perceptorBean.getValor("contrato");
        if (situPer == 1 && contrato != 1 && contrato != 2 && contrato != 3 && contrato != 4) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9021",
                    "Tipo de contrato incorrecto.", "contrato", -1));
        }

        // Each error carries the index i of the descendant in the unsorted descendientes list, not
        // in descendientesOrdenados, so it points at the row as entered.
        List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor(ERR_DESCENDIENTES);//"descendientes"
        int nD = descendientes.size();
        int edad;
        for (int i = 0; i < nD; i++) {
            // Age is the fixed reference year minus the birth year, with no month precision; with
            // discapacidad 0 an age above 24 gives R9022. The adoption check R9024 only runs when
            // anioAdopcion is non-zero, so 0 means not adopted.
            edad = 2022 - descendientes.get(i).getAnioNacimiento();
            if (edad > 24 && descendientes.get(i).getDiscapacidad() == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9022",
                        "Descendientes mayores de 25 años sin discapacidad no dan derecho a mínimo.", ERR_DESCENDIENTES, i));
            }
            if (descendientes.get(i).getAnioAdopcion() != 0) {
                if (descendientes.get(i).getAnioNacimiento()
                        > descendientes.get(i).getAnioAdopcion()) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(
                            TipoErrorValidacion.ERROR, "R9024",
                            "El año de adopción debe ser igual o mayor al año de nacimiento.",
                            ERR_DESCENDIENTES, i));
                }
            }
        }
        descendientes = null;

        List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
        int nA = ascendientes.size();
        for (int i = 0; i < nA; i++) {
            // Ascendant age is computed the same way; an ascendant under 65 with discapacidad 0
            // gives R9023 tagged with its list index.
            edad = 2022 - ascendientes.get(i).getAnioNacimiento();
            if (edad < 65 && ascendientes.get(i).getDiscapacidad() == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9023",
                        "Ascendientes menores de 65 años sin discapacidad no dan derecho a mínimo.", "ascendientes", i));
            }
        }
        ascendientes = null;

        // R9025 "Las retribuciones totales son obligatorias."
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal(ERR_RETRIB);
        // A zero retrib is reported here; calcular divides by retrib in tipoDeRetencionAplicable
        // and in regularizacion, where a zero divisor makes BigDecimal.divide throw
        // ArithmeticException.
        if (retrib.compareTo(BigDecimal.ZERO) == 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9025",
                    "Las retribuciones totales son obligatorias.", ERR_RETRIB, -1));
        }
        // R9026 "La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros."
        BigDecimal irregular1 = perceptorBean.getValorAsBigDecimal(ERR_IRREGULAR1);
        // irregular1 has two independent caps, each with its own error: the fixed ceiling BD90000
        // (R9026) and 30% of retrib (R90281). Example: retrib 50000 allows at most 15000.00, so
        // irregular1 of 20000 triggers only R90281.
        if (irregular1.compareTo(BD90000) > 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9026",
                    "La cuantía máxima de la reducción (art.º 18.2 LIRPF) no puede superar el importe de 90.000 euros.", "irregular1", -1));
        }
        // R90281 "La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar con carácter general, el 30% de las retribuciones totales."
        if (irregular1.compareTo(retrib.multiply(BD030)) > 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R90281",
                    "La cuantía máxima de la reducción (art.18.2 LIRPF) no puede superar con carácter general, el 30% de las retribuciones totales.", "irregular1", -1));
        }
        // R9028  "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor."
        Boolean presviv = (Boolean) perceptorBean.getValor(ERR_PRESVIV);
        // presviv is rejected once retrib reaches LIMITE_33007_CON_20. calcular applies the 2%
        // minopago only when retrib is strictly below it, so a retrib of exactly 33007.20 gets
        // R9028 here and no reduction there.
        if (presviv && retrib.compareTo(LIMITE_33007_CON_20) >= 0) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9028",
                    "Las retribuciones totales anuales consignadas no son inferiores a 33.007,20 euros, por lo que en la pantalla de datos económicos deberá desactivarse la casilla relativa a los pagos por préstamos destinados a la adquisición o rehabilitación de la vivienda habitual del perceptor.", ERR_PRESVIV, -1));
        }

        // R9032 "Ha seleccionado causas de regularización incompatibles entre sí.", ERR_CAUSA
        // R9034 "Base para calcular el tipo de retención determinada antes de la regularización incompatible con" + REGULARIZACION_CONSIGNADA -  ERR_BASEA
        // R9035 "Mínimo personal y familiar determinado antes de la regularización incompatible con" + REGULARIZACION_CONSIGNADA - ERR_MINPERFAA
        // R9036 "Tipo de retención aplicado con anterioridad a la regularización incompatible con" + REGULARIZACION_CONSIGNADA - ERR_TIPOA
        // R9037 "Ha seleccionado causas de regularización incompatibles entre sí." ERR_CAUSA
        // R9038 "Base para calcular el tipo de retención determinada antes de la regularización incompatible con" + REGULARIZACION_CONSIGNADA - ERR_BASEA
        // R9039 "Mínimo personal y familiar determinado antes de la regularización incompatible con" + REGULARIZACION_CONSIGNADA - ERR_MINPERFAA
        // R9040 "Tipo de retención aplicado con anterioridad a la regularización incompatible con" + REGULARIZACION_CONSIGNADA -ERR_TIPOA
        // R9041 "Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual." - ERR_PRESVIV
        // R9042 "Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización." ERR_MINOPAGOA
        // R9044  "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO
        // R9045 "Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser "El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual".", ERR_MINORADO
        // R9046 "Ha seleccionado causas de regularización incompatibles entre sí.", ERR_CAUSA
        // R9047 "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9048 "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9049  "En algún momento antes de la regularización se aplicó minoración por pagos de préstamos para vivienda es incompatible con otras causas de regularización.", ERR_CAUSA
        // R9050 "Importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización es incompatible con otras causas de regularización.", ERR_CAUSA
        // R9051 "Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9053 "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9054 "Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9055 "Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA
        // R9056 "Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", ERR_RETRIBA
        // R9057 "Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias."  ERR_RETRIBA
        // R9058 "Mínimo personal y familiar determinado antes de la regularización es obligatorio.", ERR_MINPERFAA
        // R9059 "Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", ERR_PERCIBIDO
        // R9060 "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO
        // R9061 "Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", ERR_RETRIB
        // R9062 "No ha seleccionado ninguna causa de regularización.", ERR_CAUSA
        // R9063 "No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "conyuge"
        // R9064 "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades"
        // R9065 "Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'." ERR_SITUFAM
        // R9066 "Ha seleccionado dos causas de regularización incompatibles entre sí." ERR_CAUSA
        // R9068 "Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser la pérdida de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA
        // R9069 "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser la adquisición de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA
        // R9070 "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.", "resiceme"
        // R9071 "Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", ERR_CAUSA
        // R9072 "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA
        // R9073 "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", ERR_CAUSA 
        // R9075 "Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINORADO
        // R9076 "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago"
        // R9077 "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.", ERR_CAUSA
        // R9078 "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", ERR_CAUSA
        // R9079 "La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.", ERR_CAUSA
        // R9080 "La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.", ERR_CAUSA
        // R9081 "La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.", ERR_PRESVIV
        // R9082 "Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA
        // R9086 "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.", ERR_MINOPAGOA
        boolean regularizacion = (boolean) perceptorBean.getValor("regularizacion");
        // The earlier-period inputs are read once and shared by both branches below: with
        // regularizacion they are checked against the selected causes, without it any non-zero
        // value or set flag is itself an error.
        BigDecimal tipoa = perceptorBean.getValorAsBigDecimal("tipoa");
        BigDecimal minperfaa = perceptorBean.getValorAsBigDecimal("minperfaa");
        BigDecimal basea = perceptorBean.getValorAsBigDecimal("basea");
        // causa is indexed from 1 to 11 throughout this class and index 0 is never read, so the
        // array needs at least twelve entries.
        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");

        boolean minorado = (Boolean) perceptorBean.getValor(ERR_MINORADO);
        BigDecimal minopagoa = perceptorBean.getValorAsBigDecimal(ERR_MINOPAGOA);
        BigDecimal percibido = perceptorBean.getValorAsBigDecimal(ERR_PERCIBIDO);
        BigDecimal retriba = perceptorBean.getValorAsBigDecimal(ERR_RETRIBA);
        BigDecimal importea = perceptorBean.getValorAsBigDecimal("importea");
        boolean resiceme = (boolean) perceptorBean.getValor("resiceme");
        boolean rencemea = (boolean) perceptorBean.getValor("rencemea");
        boolean renceme = (boolean) perceptorBean.getValor("renceme");
        // The true branch checks each selected cause against the earlier-period data; the false
        // branch, after the R9087 to R9078 notes, rejects every earlier-period amount, flag or
        // minoration that was filled in, each with its own code.
        if (regularizacion) {
            // Cause 9 must stand alone: the loop records R9032 once, at the first other cause
            // found, and breaks. It also requires presviv and rejects any positive basea,
            // minperfaa or tipoa.
            if (causa[9]) { //Tenga pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual"	
                for (int i = 1; i <= 11; i++) {
                    if (causa[i] && i != 9) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(
                                TipoErrorValidacion.ERROR, "R9032",
                                "Ha seleccionado causas de regularización incompatibles entre sí.", ERR_CAUSA, 9));
                        break;
                    }
                }
                if (!presviv) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(
                            TipoErrorValidacion.ERROR, "R9033",
                            "Si el perceptor no comunica que efectúa pagos por préstamos, la causa de regularización no puede ser la realización de pagos por préstamos destinados para la adquisición de la vivienda habitual.", ERR_PRESVIV, -1));
                }
                if (basea.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9034",
                            "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9035",
                            "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
                }
                if (tipoa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9036",
                            "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
                }
            }
            // Cause 10 follows the same pattern with R9037 to R9040, and also rejects presviv
            // together with a retrib below LIMITE_33007_CON_20 (R9041).
            if (causa[10]) { //Improcedencia de la minoración por pagos de préstamos para vivienda

                for (int i = 1; i <= 11; i++) {

                    if (causa[i] && i != 10) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(
                                TipoErrorValidacion.ERROR, "R9037",
                                "Ha seleccionado causas de regularización incompatibles entre sí.", ERR_CAUSA, 10));
                        break;
                    }
                }

                if (basea.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9038",
                            "Base para calcular el tipo de retención determinada antes de la regularización incompatible con la causa de regularización consignada.", ERR_BASEA, -1));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9039",
                            "Mínimo personal y familiar determinado antes de la regularización incompatible con la causa de regularización consignada.", ERR_MINPERFAA, -1));
                }
                if (tipoa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9040",
                            "Tipo de retención aplicado con anterioridad a la regularización incompatible con la causa de regularización consignada.", ERR_TIPOA, -1));
                }
                if (presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9041",
                            "Si el perceptor ha comunicado que efectúa pagos para el préstamo de su vivienda la causa de regularización no puede ser la improcedencia de reducción del tipo de retención por pagos de préstamos destinados a la adquisición o rehabilitación de su vivienda habitual.", ERR_PRESVIV, -1));
                }
            }
        
            //Al margen de la causa seleccionada.
            if (minorado && minopagoa.compareTo(BigDecimal.ZERO) == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9042",
                        "Debe consignar el importe de la minoración por pagos de préstamos para vivienda antes de la regularización.", ERR_MINOPAGOA, -1));
            }
            // The 2% limit here is taken on retriba and truncated to cents before comparing.
            // Example: retriba 20000 gives 400.00, so a minopagoa of 450, or of 700 which also
            // exceeds BD66014, gives a single R9044.
            if (minorado && (minopagoa.compareTo(BD66014) > 0 || minopagoa.compareTo(retriba.multiply(CERODOS).setScale(2, BigDecimal.ROUND_DOWN)) > 0)) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9044",
                        "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones totales anuales determinadas antes de la regularización ni tampoco ser mayor de 660,14 euros.", ERR_MINORADO, -1));
            }

            // With neither cause 9 nor 11, a perceptor who reports loan payments (presviv) but had
            // no earlier minoration (minorado false) must choose cause 9, hence R9045.
            if (!causa[9] && !causa[11]) {
                if (presviv) {
                    if (!minorado) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(
                                TipoErrorValidacion.ERROR, "R9045",
                                "Si el perceptor ha comunicado que realiza pagos para el préstamo de su vivienda y antes de la regularización no se aplicó minoración por dicho concepto por pagos, la causa de regularización debe ser \"El perceptor ha comunicado que realiza pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual\".", ERR_MINORADO, -1));
                    }
                } 
            }

            // Cause 11 must stand alone and excludes every earlier-period amount and flag; each
            // value present adds its own error, all tagged with field causa and index 11.
            if (causa[11]) {
                for (int i = 1; i <= 11; i++) {
                    if (causa[i] && i != 11) {
                        perceptorBean.setErr(new ErrorValidacionBeanImpl(
                                TipoErrorValidacion.ERROR, "R9046",
                                "Ha seleccionado causas de regularización incompatibles entre sí.", ERR_CAUSA, 11));
                        break;
                    }
                }

                if (importea.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9051",
                            "Retenciones totales anuales determinadas antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (basea.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9053",
                            "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9054",
                            "Mínimo personal y familiar determinado antes de la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (tipoa.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9055",
                            "Tipo de retención aplicado con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (retriba.compareTo(BigDecimal.ZERO) > 0) {

                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9047",
                            "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }

                if (rencemea) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9048",
                            "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (minorado) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9049",
                            "En algún momento antes de la regularización se aplicó minoración por pagos de préstamos para vivienda es incompatible con otras causas de regularización.", ERR_CAUSA, 11));
                }
                if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9050",
                            "Importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización es incompatible con otras causas de regularización.", ERR_CAUSA, 11));
                }

            } else if (!causa[11]) {
                // Without cause 11, retriba is required and must not be below percibido; minperfaa
                // is also required unless cause 9 or 10 is selected.
                if (retriba.compareTo(percibido) < 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(
                            TipoErrorValidacion.ERROR, "R9056", "Las Retribuciones ya satisfechas con anterioridad a la regularización no pueden ser superiores a las Retribuciones anuales consideradas con anterioridad.", ERR_RETRIBA, -1));
                }
                if (retriba.compareTo(BigDecimal.ZERO) == 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(
                            TipoErrorValidacion.ERROR, "R9057", "Las retribuciones anuales consideradas con anterioridad a la regularización son obligatorias.", ERR_RETRIBA, -1));

                }

                if(!causa[9] && !causa[10] && minperfaa.compareTo(BigDecimal.ZERO) == 0){
                      perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9058", "Mínimo personal y familiar determinado antes de la regularización es obligatorio.", ERR_MINPERFAA, -1));
                }
            }

            // percibido is required for any regularization; file input gets R9060 and other input
            // R9059, as with the birth year.
            if (percibido.compareTo(BigDecimal.ZERO) == 0) {
                if(desdeFichero){
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(
                            TipoErrorValidacion.ERROR, "R9060", "Falta contenido en Retribuciones ya satisfechas.", ERR_PERCIBIDO, -1));
                }       
                    else{
                         perceptorBean.setErr(new ErrorValidacionBeanImpl(
                    TipoErrorValidacion.ERROR, "R9059", "Las retribuciones ya satisfechas con anterioridad a la regularización son obligatorias.", ERR_PERCIBIDO, -1));
                    }
            }
            // retrib must be strictly greater than percibido; equality is rejected too, and
            // regularizacion later divides by retrib minus percibido.
            if (retrib.compareTo(percibido) <= 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9061", "Las Retribuciones totales consignadas en Datos económicos (importes anuales) no pueden ser inferiores o iguales a las Retribuciones ya satisfechas con anterioridad a la regularización.", ERR_RETRIB, -1));
            }

            // Scans from index 1 for the first selected cause; reaching causa.length means none is
            // selected.
            int i = 1;
            while (i < causa.length && !causa[i]) {
                i++;
            }
            if (i == causa.length) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9062", "No ha seleccionado ninguna causa de regularización.", ERR_CAUSA, -1));
            }

            // Causes 3 and 4 need their amount (conyuge, anualidades) to be non-zero, and cause 5
            // needs the current situfam to be 3.
            if (causa[3] && perceptorBean.getValorAsBigDecimal("conyuge").compareTo(BigDecimal.ZERO) == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9063",
                        "No ha consignado el importe de la Pensión compensatoria a favor del cónyuge.", "conyuge", -1));
            }
            if (causa[4] && perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) == 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9064",
                        "No ha consignado el importe de las Anualidades por alimentos a favor de hijos.", "anualidades", -1));
            }
            if (causa[5] && situFam != 3) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9065",
                        "Si selecciona como causa de regularización el cambio de la situación familiar '2' a la situación familiar '3', sólo puede seleccionar situación familiar '3'.", ERR_SITUFAM, -1));
            }
            // Causes 6, 7 and 8 are mutually exclusive: any pair gives one R9066, and selecting
            // all three also gives one.
            if ((causa[6] && causa[7]) || (causa[6] && causa[8]) || (causa[7] && causa[8])) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9066",
                        "Ha seleccionado dos causas de regularización incompatibles entre sí.", ERR_CAUSA, -1));
            }
            // These rules tie each cause to resiceme and to renceme (now) and rencemea (before): 6
            // needs no residence and earlier income there, 7 needs residence, 8 needs residence,
            // no current income and earlier income there. The importereg branches in
            // regularizacion test the same combinations for causes 6 and 8.
            if (resiceme && causa[6]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9068",
                        "Si el contribuyente tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser la pérdida de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA, 6));
            }
            if (!resiceme && causa[7]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9069",
                        "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser la adquisición de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA, 7));
            }
            if (!resiceme && causa[8]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9070",
                        "Si el contribuyente no tiene su residencia habitual y efectiva en Ceuta o Melilla, la causa de regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla por residentes en Ceuta o Melilla.", "resiceme", -1));
            }
            if (renceme && causa[8]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9071",
                        "Si el contribuyente obtiene rendimientos en Ceuta o Melilla, la causa de Regularización no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", ERR_CAUSA, 8));
            }
            if (!rencemea && causa[6]) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9072",
                        "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, no podrá seleccionar como causa de regularización la pérdida de la residencia habitual y efectiva en Ceuta o Melilla.", ERR_CAUSA, 6));
            }
            if (!rencemea && causa[8]) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9073",
                        "Si el contribuyente no obtenía rendimientos en Ceuta o Melilla con anterioridad a la regularización, la causa de ésta no puede ser comenzar a realizar trabajos fuera de Ceuta o Melilla.", ERR_CAUSA, 8));
            }

            // Causes 9 and 10 need retrib equal to retriba: an increase gives R9079 and a decrease
            // R9080, both tagged with index 9 even when only cause 10 is selected.
            if (retrib.compareTo(retriba) > 0) {
                if (causa[9] || causa[10]) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9079",
                            "La causa de regularización consignada es incompatible con el aumento del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa consignada, sin considerar el aumento de retribuciones, y la segunda, por la causa de regularización correspondiente a dicho aumento.", ERR_CAUSA, 9));
                }
            }
            if (retrib.compareTo(retriba) < 0) {
                if (causa[9] || causa[10]) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9080",
                            "La causa de regularización consignada es incompatible con la disminución del importe de las retribuciones totales anuales. En consecuencia, deberán efectuarse dos regularizaciones sucesivas: la primera, por la causa de regularización correspondiente a la disminución de retribuciones, y la segunda, por la causa de regularización consignada.", ERR_CAUSA, 9));
                }
            }
            if (causa[10] && presviv) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9081",
                        "La causa de regularización consignada es incompatible con la activación de la casilla de la pantalla de Datos Económicos relativa a los pagos por préstamos destinados a la vivienda habitual del perceptor. En consecuencia, deberá desactivarse dicha casilla.", ERR_PRESVIV, -1));
            }
            // Cause 10 needs some sign of an earlier minoration: R9082 is recorded only when
            // minopagoa is zero and minorado is also false.
            if (causa[10]) {
                if (minopagoa.compareTo(BigDecimal.ZERO) == 0 && !minorado) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9082",
                            "Si la causa de regularización es la 10 debe indicar, que en algún momento se aplicó la minoración por pagos y consignar el importe de la misma anteriormente determinado.", ERR_MINOPAGOA, -1));
                }
            }
            // Here the 2% limit is taken on percibido and is not truncated, unlike R9044. Example:
            // percibido 12000 allows up to 240.00, so 240.01 gives R9086.
            if (!causa[10] && !presviv) {
                if (minopagoa.compareTo(CERODOS.multiply(percibido)) > 0) {
                    perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9086",
                            "El importe de la minoración por pagos de préstamos para vivienda determinado antes de la regularización no puede superar el 2 por 100 de las retribuciones ya satisfechas con anterioridad a la regularización.", ERR_MINOPAGOA, -1));
                }
            }
        } else if (!regularizacion) {
            // R9087 "Retribuciones ya satisfechas con anterioridad a la regularización incompatible con Regularización no cumplimentada.",ERR_PERCIBIDO
            // R9088 "Retenciones e ingresos a cuenta ya practicados incompatible con Regularización no cumplimentada.", "retenido"
            // R9089 "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_RETRIBA);
            // R9090 "Retenciones totales anuales determinadas antes de la regularización incompatible con Regularización no cumplimentada.", "importea"
            // R9091 "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Regularización no cumplimentada.", ERR_BASEA
            // R9092 "Mínimo personal y familiar determinado antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINPERFAA
            // R9093 "Tipo de retención aplicado con anterioridad a la regularización incompatible con Regularización no cumplimentada." ERR_TIPOA
            // R9075 "Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINORADO
            // R9076 "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago"
            // R9077 "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.", ERR_CAUSA
            // R9078 "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", ERR_CAUSA

            if (percibido.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9087",
                        "Retribuciones ya satisfechas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_PERCIBIDO, -1));
            }
            if (perceptorBean.getValorAsBigDecimal("retenido").compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9088",
                        "Retenciones e ingresos a cuenta ya practicados incompatible con Regularización no cumplimentada.", "retenido", -1));
            }
            if (retriba.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9089",
                        "Retribuciones anuales consideradas con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_RETRIBA, -1));
            }
            if (importea.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9090",
                        "Retenciones totales anuales determinadas antes de la regularización incompatible con Regularización no cumplimentada.", "importea", -1));
            }
            if (rencemea) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9077",
                        "Los rendimientos anteriores a la regularización fueron obtenidos en Ceuta o Melilla incompatible con Regularización no cumplimentada.", ERR_CAUSA, -1));
            }

            if (basea.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9091",
                        "Base para calcular el tipo de retención determinada antes de la regularización incompatible con Regularización no cumplimentada.", ERR_BASEA, -1));
            }
            if (minperfaa.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9092",
                        "Mínimo personal y familiar determinado antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINPERFAA, -1));
            }
            if (tipoa.compareTo(BigDecimal.ZERO) > 0) {

                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9093",
                        "Tipo de retención aplicado con anterioridad a la regularización incompatible con Regularización no cumplimentada.", ERR_TIPOA, -1));
            }

            if (minorado) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9075",
                        "Minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", ERR_MINORADO, -1));
            }

            if (minopagoa.compareTo(BigDecimal.ZERO) != 0) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR, "R9076",
                        "Importe de la minoración por pagos de préstamos para vivienda antes de la regularización incompatible con Regularización no cumplimentada.", "minopago", -1));
            }


            int i = 1;
            while (i <= causa.length && causa[i]) {
                i++;
            }
            if (i == causa.length) {
                perceptorBean.setErr(new ErrorValidacionBeanImpl(
                        TipoErrorValidacion.ERROR, "R9078", "Si no hay Regularización no puede seleccionar ninguna causa de Regularización.", ERR_CAUSA, -1));
            }


        }
        // borrarErr is only called when no list exists, so entries already present before this
        // call also make the result false.
        return perceptorBean.getErr().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calcular(final PerceptorBean perceptorBean) {
        // Order matters because each step reads keys written before it: rendimientoNetoReducido
        // needs otrosgastos and red20, baseParaCalcularElTipoDeretencion needs pension, hijos and
        // desem, cuotaDeRetencion needs base and minperfa, and tipoDeRetencionAplicable needs
        // diferenciapositiva.
        calculosGastosDeducibles(perceptorBean);
        rendimientoNetoTrabajo(perceptorBean);
        reduccionPorObtencionDeRendimientosDelTrabajo(perceptorBean);
        rendimientoNetoReducido(perceptorBean);

        // pension, hijos and desem are fixed amounts chosen from situper and numdes; they feed
        // both the exemption and limit thresholds in cuotaDeRetencion and redu in the base.
        reduccionPensionistaDeLaSSOClasesPasivas(perceptorBean);
        reduccionMasDe2Descendientes(perceptorBean);
        reduccionPorSerDesempleado(perceptorBean);
        // The descendant part reads descendientesOrdenados, which in this class only
        // ordenarDescendientes fills, during validar.
        minimoPersonalYFamiliar(perceptorBean);
        baseParaCalcularElTipoDeretencion(perceptorBean);
        cuotaDeRetencion(perceptorBean);
        tipoPrevioRetencion(perceptorBean);
        aplicacionReduccionPagoPrestamos(perceptorBean);
        tipoDeRetencionAplicable(perceptorBean);
        importeAnualRetencionesIngresosACuenta(perceptorBean);

        // regularizacion is the flag stored by setRegularizacion during validar; the
        // regularization pass overwrites minopago and importe computed above and adds importereg
        // and tiporeg.
        if (((Boolean) perceptorBean.getValor("regularizacion"))) {
            regularizacion(perceptorBean);
        }


    }

    private void regularizacion(PerceptorBean perceptorBean) {
// Solo si se produce Regularización

        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");
        // ceumeli here is the value tipoPrevioRetencion stored earlier in calcular, so this method
        // must run after it; cuota comes from cuotaDeRetencion.
        Boolean rencemea = (Boolean) perceptorBean.getValor("rencemea");
        Boolean resiceme = (Boolean) perceptorBean.getValor("resiceme");
        Boolean renceme = (Boolean) perceptorBean.getValor("renceme");
        Boolean ceumeli = (Boolean) perceptorBean.getValor("ceumeli");
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
        BigDecimal retriba = perceptorBean.getValorAsBigDecimal("retriba");
        BigDecimal percibido = perceptorBean.getValorAsBigDecimal("percibido");
        BigDecimal cuota = perceptorBean.getValorAsBigDecimal("cuota");

        // Cause 7 with ceumeli but no earlier income there: the part already paid carries the full
        // cuota share and the remainder 40% of it. Example: retrib 30000, percibido 12000, cuota
        // 3000 give 12000 * 0.1 + 18000 * 0.04 = 1920.
        if (ceumeli && !rencemea && causa[7]) {
            //REGULARIZACION CALCULO IMPORTEREG 
            BigDecimal aux1 = percibido.multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            perceptorBean.setValor("importereg", aux1.add(aux2));
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " / " + retrib + ") + (" + retrib + " - " + percibido + ") * (" + cuota + " * 0.40) / " + retrib + " = " + perceptorBean.getValor("importereg"));
        } else if (resiceme && !renceme && rencemea && causa[8]) {
            BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            perceptorBean.setValor("importereg", aux1.add(aux2));
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - " + percibido + ") * " + cuota + " / " + retrib + " = " + perceptorBean.getValor("importereg"));
        } else if (!resiceme && !renceme && rencemea && causa[6]) {
            BigDecimal aux1 = percibido.multiply(cuota.multiply(BD040).divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            BigDecimal aux2 = retrib.subtract(percibido).multiply(cuota.divide(retrib, 10, BigDecimal.ROUND_HALF_UP));
            perceptorBean.setValor("importereg", aux1.add(aux2));
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + percibido + " * (" + cuota + " * 0.40) / " + retrib + " + (" + retrib + " - " + percibido + ") * " + cuota + " / " + retrib + " = " + perceptorBean.getValor("importereg"));
        } else if (ceumeli && rencemea) {
            perceptorBean.setValor("importereg", cuota.multiply(BD040));
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota + " * 0,40");
        } else {
            perceptorBean.setValor("importereg", cuota);
            perceptorBean.escribirDesarrollo("IMPORTEREG = " + cuota);
        }
        BigDecimal aux1 = null;
        BigDecimal aux2 = null;

//REGULARIZACIÓN CALCULO MINOPAGO

        Boolean presviv = (Boolean) perceptorBean.getValor("presviv");
        Boolean minorado = (Boolean) perceptorBean.getValor("minorado");
        BigDecimal aux, minopagoa = perceptorBean.getValorAsBigDecimal("minopagoa");

        // When none of causes 1 to 8 is selected, cause 9 adds 2% of the income still to be paid
        // to minopagoa (or starts from zero if not minorado), cause 10 subtracts it, and cause 11
        // starts again from 2% of it. Example: cause 9, minorado, minopagoa 300, retrib 30000,
        // percibido 12000 give 300 + 360 = 660.
        if (!causa[1] && !causa[2] && !causa[3] && !causa[4] && !causa[5] && !causa[6] && !causa[7] && !causa[8]) { // ninguna de 1 a 8
            if (causa[9] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {//causa[9] "Tenga pagos por préstamos destinados a la adquisición o rehabilitación de su vivienda habitual"
                aux = retrib.subtract(percibido);
                if (minorado) {

                    perceptorBean.setValor("minopago", minopagoa.add(aux.multiply(CERODOS)));
                    perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib + " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
                } else {
                    perceptorBean.setValor("minopago", aux.multiply(CERODOS));
                    perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib + " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
                }
            } else if (causa[10] && minorado && !presviv) {

                BigDecimal aux3 = retrib.subtract(percibido).multiply(CERODOS);
                // This subtraction can go below zero, e.g. minopagoa 100 with 18000 still to be
                // paid gives -260; validarPostCalculos reports R9085 for a negative minopago with
                // non-zero minopagoa.
                perceptorBean.setValor("minopago", minopagoa.subtract(aux3));
                perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retrib + " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
            } else if (causa[11] && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {//Otras causas de regularización

                aux1 = retrib.subtract(percibido);
                perceptorBean.setValor("minopago", aux1.multiply(CERODOS));
                perceptorBean.escribirDesarrollo("MINOPAGO = 2% * (" + retrib + " \u0096 " + percibido + ") = " + perceptorBean.getValor("minopago"));
            } else {
                perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
                perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
            }
        } else if (minorado && presviv && retrib.compareTo(LIMITE_33007_CON_20) < 0) {
            // With any of causes 1 to 8, an earlier minoration moves by 2% of the change between
            // retriba and retrib. Example: minopagoa 300, retriba 20000 and retrib 25000 give 300
            // + 100 = 400; a drop to 15000 would give 200.
            BigDecimal aux3;

            aux3 = retrib.subtract(retriba).abs();

            if (retrib.compareTo(retriba) > 0) {
                perceptorBean.setValor("minopago", minopagoa.add(aux3.multiply(CERODOS)));
                perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " + 2% * (" + retrib + " \u0096 " + retriba + ") = " + perceptorBean.getValor("minopago"));
            } else if (retrib.compareTo(retriba) < 0) {
                perceptorBean.setValor("minopago", minopagoa.subtract(aux3.multiply(CERODOS)));
                perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa + " - 2% * (" + retriba + " \u0096 " + retrib + ") = " + perceptorBean.getValor("minopago"));
            } else {
                perceptorBean.setValor("minopago", minopagoa);
                perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
            }
        } else if (minorado && !presviv) {
            // With no loan flag but an earlier minoration, minopagoa is carried over unchanged.
            perceptorBean.setValor("minopago", minopagoa);
            perceptorBean.escribirDesarrollo("MINOPAGO = " + minopagoa);
        } else {
            perceptorBean.setValor("minopago", BigDecimal.ZERO);
            perceptorBean.escribirDesarrollo("MINOPAGO = 0  ");
        }
        // Three limits then apply in order: the PORCENTAJE2 cap when presviv is set, truncation to
        // cents, and the cap at 2% of LIMITE_33007_CON_20 rounded half-up, which is 660.144
        // rounded to 660.14. Example: 360.456 truncates to 360.45.
        if (presviv) {
            if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(PORCENTAJE2) > 0) {//el 2% de 33,007.20 
                perceptorBean.setValor("minopago", PORCENTAJE2);
                perceptorBean.escribirDesarrollo("MINOPAGO = 2,00%*33.007,20 = " + perceptorBean.getValor("minopago"));
            }
        }
        perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
        aux = CERODOS.multiply(LIMITE_33007_CON_20).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (perceptorBean.getValorAsBigDecimal("minopago").compareTo(aux) > 0) {
            perceptorBean.setValor("minopago", aux);
        }
        aux = null;
//REGULARIZACIÓN CALCULO TIPOREG
        BigDecimal dividendo = perceptorBean.getValorAsBigDecimal("importereg").subtract(perceptorBean.getValorAsBigDecimal("retenido")).subtract(perceptorBean.getValorAsBigDecimal("minopago"));
        BigDecimal divisor = retrib.subtract(percibido);
        BigDecimal resul = dividendo.divide(divisor, 10, BigDecimal.ROUND_HALF_UP);
        perceptorBean.setValor("tiporeg", resul.movePointRight(2));
        perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importereg") + " - " + perceptorBean.getValorAsBigDecimal("retenido") + " - " + perceptorBean.getValorAsBigDecimal("minopago") + ") / (" + retrib + " - " + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
        dividendo = null;
        divisor = null;
        resul = null;

        // A negative rate, for example when retenido already exceeds importereg, becomes 0.00.
        if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
            perceptorBean.setValor("tiporeg", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("TIPOREG = 0,00");

        }
        perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
        perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));
        int situper = (Integer) perceptorBean.getValor("situper");
        int contrato = (Integer) perceptorBean.getValor("contrato");
        // Caps and minimums form one else-if chain, so a contract minimum for situper 1 with
        // contrato 3 or 2 is only applied when no cap fired. Under ceumeli the lower Ceuta cap
        // needs rencemea; otherwise the general TIPO_MAXIMO_N2021_RD cap is tested next.
        if (ceumeli) {
            if (rencemea && (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MAXIMO_CEUTA_N2021_RD)) > 0) {
                perceptorBean.setValor("tiporeg", TIPO_MAXIMO_CEUTA_N2021_RD);
                perceptorBean.escribirDesarrollo("TIPOREG = 19,00");
            } else if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MAXIMO_N2021_RD) > 0) {
                perceptorBean.setValor("tiporeg", TIPO_MAXIMO_N2021_RD);
                perceptorBean.escribirDesarrollo("TIPOREG = 47,00 ");
            } else if (situper == 1 && contrato == 3) {
                perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
                perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
            } else if (situper == 1 && contrato == 2) {
                perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(TIPO_MINIMO_PEONADAS_CEUTA));
                perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
            }
        } else if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MAXIMO_N2021_RD) > 0) {
            perceptorBean.setValor("tiporeg", TIPO_MAXIMO_N2021_RD);
            perceptorBean.escribirDesarrollo("TIPOREG = 47,00");
        } else if (situper == 1 && contrato == 3) {
            perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(TIPO_MINIMO_REL_ESPECIALES));
            perceptorBean.escribirDesarrollo("TIPOREG = 15,00");
        } else if (situper == 1 && contrato == 2) {
            perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").max(TIPO_MINIMO_PEONADAS));
            perceptorBean.escribirDesarrollo("TIPOREG = 2,00");
        }
// REGULARIZACIÓN CALCULO IMPORTE
        perceptorBean.setValor("importe", ((retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")).setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR ({[(" + retrib + " \u0096 " + percibido + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100 + " + perceptorBean.getValorAsBigDecimal("retenido") + ") = " + perceptorBean.getValor("importe"));

        // The comparison with the earlier base, minimum, rate and amount only runs when the
        // selected causes are among 1 to 4.
        if (!causa[5] && !causa[6] && !causa[7] && !causa[8] && !causa[9] && !causa[10] && !causa[11]) {
            boolean revisar = false;
            // diferencia is basea minus minperfaa floored at zero, and is compared with the
            // current base minus minperfa.
            BigDecimal diferencia = perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")).compareTo(BigDecimal.ZERO) > 0 ? perceptorBean.getValorAsBigDecimal("basea").subtract(perceptorBean.getValorAsBigDecimal("minperfaa")) : BigDecimal.ZERO;
            perceptorBean.escribirDesarrollo("DIFERENCIA = " + perceptorBean.getValorAsBigDecimal("basea") + " \u0096 " + perceptorBean.getValorAsBigDecimal("minperfaa") + " = " + diferencia);
            BigDecimal increimporte = BigDecimal.ZERO, increbasemin = BigDecimal.ZERO;

            // If that gap did not grow and the new rate exceeds tipoa, the earlier rate is kept;
            // if it grew and the new importe exceeds importea, the rise in importe is limited to
            // the growth of the gap, increbasemin.
            if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) >= 0
                    && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(perceptorBean.getValorAsBigDecimal("tipoa")) > 0) {
                perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tipoa"));
                perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValorAsBigDecimal("tipoa"));
                revisar = true;
            } else if (diferencia.compareTo(perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))) < 0
                    && perceptorBean.getValorAsBigDecimal("importea").compareTo(perceptorBean.getValorAsBigDecimal("importe")) < 0) {
                increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
                perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("importea"));
                increbasemin = (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("minperfa"))).subtract(diferencia);
                perceptorBean.escribirDesarrollo("INCREBASEMIN = " + perceptorBean.getValorAsBigDecimal("base") + " - " + perceptorBean.getValorAsBigDecimal("minperfa") + " - " + diferencia + " = " + increbasemin);
                // Example: importea 2000, importe 2600, base minus minperfa 15000, diferencia
                // 14700: increimporte 600 exceeds increbasemin 300, so importe becomes 2300 and,
                // with retenido 800 and 18000 left to pay, tiporeg becomes 1500 / 18000 * 100 =
                // 8.3333...
                if (increimporte.compareTo(increbasemin) > 0) {
                    revisar = true;
                    perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importea").add(increbasemin));
                    perceptorBean.escribirDesarrollo("IMPORTE = " + perceptorBean.getValorAsBigDecimal("importea") + " + " + increbasemin + " = " + perceptorBean.getValor("importe"));
                    perceptorBean.setValor("tiporeg", ((perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("retenido"))).divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP)).movePointRight(2));
                    perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("retenido") + ") / (" + retrib + " - " + percibido + ")] * 100  = " + perceptorBean.getValor("tiporeg"));
                    if (perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) < 0) {
                        perceptorBean.setValor("tiporeg", BigDecimal.ZERO);
                        perceptorBean.escribirDesarrollo("TIPOREG = 0");
                    } else {
                        // After truncation to 8.33 in the example, importe is recomputed as 18000
                        // * 8.33 / 100 + 800 = 2299.40 and increimporte becomes 299.40, below 300,
                        // so the second recalculation below is skipped.
                        perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
                        perceptorBean.escribirDesarrollo("TIPOREG = " + perceptorBean.getValor("tiporeg"));
                        perceptorBean.setValor("importe", ((retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
                        perceptorBean.escribirDesarrollo("IMPORTE = [( " + retrib + " - " + percibido + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100  + " + perceptorBean.getValorAsBigDecimal("retenido") + " = " + perceptorBean.getValor("importe") + " = " + perceptorBean.getValor("importe"));
                        increimporte = perceptorBean.getValorAsBigDecimal("importe").subtract(perceptorBean.getValorAsBigDecimal("importea"));
                        perceptorBean.escribirDesarrollo("INCREIMPORTE = " + perceptorBean.getValorAsBigDecimal("importe") + " - " + perceptorBean.getValorAsBigDecimal("importea") + " = " + increimporte);
                    }
                    // The second recalculation targets importea + increbasemin again and only runs
                    // while the rate is still positive and the rise still exceeds increbasemin.
                    if (increimporte.compareTo(increbasemin) > 0 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(BigDecimal.ZERO) > 0) {
                        perceptorBean.setValor("tiporeg", ((perceptorBean.getValorAsBigDecimal("importea").add(increbasemin).subtract(perceptorBean.getValorAsBigDecimal("retenido"))).divide(retrib.subtract(percibido), 10, BigDecimal.ROUND_HALF_UP)).movePointRight(2));
                        perceptorBean.escribirDesarrollo("TIPOREG = [( " + perceptorBean.getValorAsBigDecimal("importea") + " + " + increbasemin + " - " + perceptorBean.getValorAsBigDecimal("retenido") + ") / (" + perceptorBean.getValorAsBigDecimal("retrib") + " - " + percibido + ")] * 100 = " + perceptorBean.getValor("tiporeg"));
                        perceptorBean.setValor("tiporeg", perceptorBean.getValorAsBigDecimal("tiporeg").setScale(2, BigDecimal.ROUND_DOWN));
                        perceptorBean.escribirDesarrollo("TIPOREG = TRUNCAR (TIPOREG) = " + perceptorBean.getValor("tiporeg"));
                    }
                }
            }

            increimporte = null;
            increbasemin = null;
            diferencia = null;
            // revisar marks that tiporeg was replaced; the contract minimums are applied again,
            // without the caps, and importe is recomputed from the final rate.
            if (revisar) {
                if (ceumeli) {
                    if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MINIMO_RELACIONESPECIAL_CEUTA) < 0) {
                        perceptorBean.setValor("tiporeg", TIPO_MINIMO_RELACIONESPECIAL_CEUTA);
                        perceptorBean.escribirDesarrollo("TIPOREG = 6,00");
                    } else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MINIMO_PEONADAS_CEUTA) < 0) {
                        perceptorBean.setValor("tiporeg", TIPO_MINIMO_PEONADAS_CEUTA);
                        perceptorBean.escribirDesarrollo("TIPOREG = 0,80");
                    }
                } else {
                    if (situper == 1 && contrato == 3 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MINIMO_REL_ESPECIALES) < 0) {
                        perceptorBean.setValor("tiporeg", TIPO_MINIMO_REL_ESPECIALES);
                        perceptorBean.escribirDesarrollo("TIPOREG = 15");
                    } else if (situper == 1 && contrato == 2 && perceptorBean.getValorAsBigDecimal("tiporeg").compareTo(TIPO_MINIMO_PEONADAS) < 0) {
                        perceptorBean.setValor("tiporeg", TIPO_MINIMO_PEONADAS);
                        perceptorBean.escribirDesarrollo("TIPOREG = 2");
                    }
                }
                perceptorBean.setValor("importe", ((retrib.subtract(percibido)).multiply(perceptorBean.getValorAsBigDecimal("tiporeg"))).movePointLeft(2).add(perceptorBean.getValorAsBigDecimal("retenido")));
                perceptorBean.escribirDesarrollo("IMPORTE = {[ ( " + perceptorBean.getValorAsBigDecimal("retrib") + " - " + perceptorBean.getValorAsBigDecimal("percibido") + ") * " + perceptorBean.getValorAsBigDecimal("tiporeg") + "] / 100 } + " + perceptorBean.getValorAsBigDecimal("retenido") + " = " + perceptorBean.getValor("importe"));
            }

            // importe is rounded to cents here because the recomputations inside this block leave
            // it unrounded.
            perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("importe").setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    private void importeAnualRetencionesIngresosACuenta(PerceptorBean perceptorBean) {
        // Yearly amount = retrib * tipo / 100, rounded half-up to cents; regularizacion overwrites
        // it when it runs. Example: retrib 30000 and tipo 15.37 give 4611.00.
        perceptorBean.setValor("importe", perceptorBean.getValorAsBigDecimal("retrib").multiply(perceptorBean.getValorAsBigDecimal("tipo")).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.escribirDesarrollo("IMPORTE = REDONDEAR1(( " + perceptorBean.getValorAsBigDecimal("retrib") + " * " + perceptorBean.getValorAsBigDecimal("tipo") + ") / 100 = " + perceptorBean.getValor("importe"));

    }

    private void tipoDeRetencionAplicable(PerceptorBean perceptorBean) {
        // tipo = diferenciapositiva / retrib * 100 with 10 decimals, truncated to 2. Example:
        // 4611.00 / 30000 = 0.1537 gives 15.37. retrib must be non-zero or divide throws
        // ArithmeticException; validar reports zero retrib with R9025.
        perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("diferenciapositiva").divide(perceptorBean.getValorAsBigDecimal("retrib"), 10, BigDecimal.ROUND_HALF_UP).movePointRight(2).setScale(2, BigDecimal.ROUND_DOWN));
        perceptorBean.escribirDesarrollo("TIPO = TRUNCAR(( " + perceptorBean.getValorAsBigDecimal("diferenciapositiva") + " / " + perceptorBean.getValorAsBigDecimal("retrib") + ") * 100) = " + perceptorBean.getValor("tipo"));
        int situper = (Integer) perceptorBean.getValor("situper");
        int contrato = (Integer) perceptorBean.getValor("contrato");
        // For situper 1 the contract raises tipo to a floor with max(): contrato 3 and contrato 2
        // each have one, with separate Ceuta/Melilla values under ceumeli. No cap is applied in
        // this step.
        if ((Boolean) perceptorBean.getValor("ceumeli")) {
            if (situper == 1 && contrato == 3) {
                perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(TIPO_MINIMO_RELACIONESPECIAL_CEUTA));
                perceptorBean.escribirDesarrollo("TIPO = 6,00");
            } else if (situper == 1 && contrato == 2) {
                perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(TIPO_MINIMO_PEONADAS_CEUTA));
                perceptorBean.escribirDesarrollo("TIPO = 0,80");
            }
        } else {
            if (situper == 1 && contrato == 3) {
                perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(TIPO_MINIMO_REL_ESPECIALES));
                perceptorBean.escribirDesarrollo("TIPO = 15,00");
            } else if (situper == 1 && contrato == 2) {
                perceptorBean.setValor("tipo", perceptorBean.getValorAsBigDecimal("tipo").max(TIPO_MINIMO_PEONADAS));
                perceptorBean.escribirDesarrollo("TIPO = 2,00");
            }
        }

    }

    private void aplicacionReduccionPagoPrestamos(PerceptorBean perceptorBean) {
        // minopago is 2% of retrib only when presviv is set and retrib is strictly below
        // LIMITE_33007_CON_20, then truncated to cents. Example: retrib 20000 gives 400.00; retrib
        // 33007.20 gives 0.00.
        if (perceptorBean.getValorAsBigDecimal("retrib").compareTo(LIMITE_33007_CON_20) < 0 && (Boolean) perceptorBean.getValor("presviv")) {
            perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("retrib").multiply(CERODOS));//2%
            perceptorBean.escribirDesarrollo("MINOPAGO = 2,00% * " + perceptorBean.getValorAsBigDecimal("retrib") + " = " + perceptorBean.getValor("minopago"));
        } else {
            perceptorBean.setValor("minopago", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("MINOPAGO = 0,00");
        }
        perceptorBean.setValor("minopago", perceptorBean.getValorAsBigDecimal("minopago").setScale(2, BigDecimal.ROUND_DOWN));
        perceptorBean.escribirDesarrollo("MINOPAGO = TRUNCAR (MINOPAGO) = " + perceptorBean.getValor("minopago"));

        // diferenciapositiva is the cuota, reduced to 40% under ceumeli, minus minopago. Example:
        // cuota 4611.00 and minopago 0 give 4611.00, or 1844.40 under ceumeli.
        if ((Boolean) perceptorBean.getValor("ceumeli")) {// Situación especial Ceuta y Melilla
            perceptorBean.setValor("diferenciapositiva", (perceptorBean.getValorAsBigDecimal("cuota")).multiply(BD040).subtract(perceptorBean.getValorAsBigDecimal("minopago")));
            perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = (" + perceptorBean.getValorAsBigDecimal("cuota") + " * 0.40) - " + perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
        } else {
            perceptorBean.setValor("diferenciapositiva", (perceptorBean.getValorAsBigDecimal("cuota")).subtract(perceptorBean.getValorAsBigDecimal("minopago")));
            perceptorBean.escribirDesarrollo("DIFERENCIA POSITIVA = " + perceptorBean.getValorAsBigDecimal("cuota") + " - " + perceptorBean.getValorAsBigDecimal("minopago") + " = " + perceptorBean.getValor("diferenciapositiva"));
        }
        // A minopago larger than the cuota leaves a negative difference, which is floored at 0.00
        // so tipo never goes below zero from this step.
        if (perceptorBean.getValorAsBigDecimal("diferenciapositiva").compareTo(BigDecimal.ZERO) < 0) {
            perceptorBean.setValor("diferenciapositiva", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("DIFERENCIAPOSITIVA = 0,00 ");
        }
    }

    private void tipoPrevioRetencion(PerceptorBean perceptorBean) {
        // ceumeli is true only when both resiceme and renceme are true;
        // aplicacionReduccionPagoPrestamos, tipoDeRetencionAplicable and regularizacion read it,
        // so this step has to come before them.
        perceptorBean.setValor("ceumeli", (boolean) ((boolean) perceptorBean.getValor("resiceme") && (boolean) perceptorBean.getValor("renceme")));
        if ((Boolean) perceptorBean.getValor("ceumeli")) {
            // cuotacm is half of the cuota under ceumeli and 0.00 otherwise; dividing by BD2
            // always terminates, so divide needs no scale here.
            perceptorBean.setValor("cuotacm", (perceptorBean.getValorAsBigDecimal("cuota")).divide(BD2));
        } else {
            perceptorBean.setValor("cuotacm", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Calcula "la cuota de retención".
     *
     * @param perceptorBean
     */
    private void cuotaDeRetencion(PerceptorBean perceptorBean) {
        // rendimientosExentosDeRetencion sets the exentos flag; when true, cuota and tipo are set
        // to 0.00 and the bracket calculation is skipped. tipoDeRetencionAplicable later
        // recomputes tipo from diferenciapositiva.
        rendimientosExentosDeRetencion(perceptorBean);
        if ((Boolean) perceptorBean.getValor("exentos")) {
            perceptorBean.setValor("cuota", (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.setValor("tipo", (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("CUOTA = 0,00 ");
            perceptorBean.escribirDesarrollo("TIPO = 0,00");
        } else {
            rendimientosSujetosARetencion(perceptorBean);
        }
    }

    private void rendimientosSujetosARetencion(PerceptorBean perceptorBean) {
        BigDecimal base1 = BigDecimal.ZERO, base2 = BigDecimal.ZERO, cuota1_1 = BigDecimal.ZERO, cuota1_2 = BigDecimal.ZERO, limite = BigDecimal.ZERO;

        // When anualidades is positive and smaller than base, base is split and each part goes
        // through escala separately; otherwise base goes through whole. Example: base 25000 and
        // anualidades 3000 give escala(22000) + escala(3000) = 4765.50 + 570.00 = 5335.50.
        if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0 && (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))).compareTo(BigDecimal.ZERO) > 0) {

            base1 = (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades")));
            base2 = perceptorBean.getValorAsBigDecimal("anualidades");
            cuota1_1 = escala(base1, perceptorBean);
            cuota1_2 = escala(base2, perceptorBean);
            perceptorBean.setValor("cuota1", cuota1_1.add(cuota1_2));
            perceptorBean.escribirDesarrollo("CUOTA1 = " + cuota1_1 + " + " + cuota1_2 + " = " + perceptorBean.getValor("cuota1") + "");
        } else {
            perceptorBean.setValor("cuota1", escala(perceptorBean.getValorAsBigDecimal("base"), perceptorBean));
            perceptorBean.escribirDesarrollo("CUOTA1 = ESCALA (" + perceptorBean.getValorAsBigDecimal("base") + ") = " + perceptorBean.getValor("cuota1"));

        }
        // Uses the same condition as the split above, so minperfa is raised by BD1980 exactly when
        // base was split. Example: minperfa 5550 gives escala(7530) = 1430.70, and cuota 5335.50 -
        // 1430.70 = 3904.80.
        if (perceptorBean.getValorAsBigDecimal("anualidades").compareTo(BigDecimal.ZERO) > 0 && (perceptorBean.getValorAsBigDecimal("base").subtract(perceptorBean.getValorAsBigDecimal("anualidades"))).compareTo(BigDecimal.ZERO) > 0) {
            perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa").add(BD1980), perceptorBean));
            perceptorBean.escribirDesarrollo("CUOTA 2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + " + 1980) = " + perceptorBean.getValor("cuota2"));
        } else {
            perceptorBean.setValor("cuota2", escala(perceptorBean.getValorAsBigDecimal("minperfa"), perceptorBean));
            perceptorBean.escribirDesarrollo("CUOTA2 = ESCALA (" + perceptorBean.getValorAsBigDecimal("minperfa") + ") = " + perceptorBean.getValor("cuota2"));
        }

        // cuota = cuota1 - cuota2, or 0.00 when cuota2 is at least cuota1. Without anualidades:
        // escala(25000) = 5665.50 minus escala(5550) = 1054.50 gives 4611.00.
        if (perceptorBean.getValorAsBigDecimal("cuota1").compareTo(perceptorBean.getValorAsBigDecimal("cuota2")) > 0) {
            perceptorBean.setValor("cuota", (perceptorBean.getValorAsBigDecimal("cuota1")).subtract(perceptorBean.getValorAsBigDecimal("cuota2")));
            perceptorBean.escribirDesarrollo("CUOTA = " + perceptorBean.getValorAsBigDecimal("cuota1") + " - " + perceptorBean.getValorAsBigDecimal("cuota2") + " = " + perceptorBean.getValor("cuota"));
        } else {
            perceptorBean.setValor("cuota", (BigDecimal.ZERO).setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("CUOTA = 0,00");
        }

        BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");
        // For retrib up to LIMITE_22000 the cuota is capped at 43% of what retrib exceeds the
        // situfam/numdes threshold plus pension and desem. Example: situfam 3, numdes 0, retrib
        // 16000 give (16000 - 14000) * 0.43 = 860, so a higher cuota becomes 860.
        if (retrib.compareTo(LIMITE_22000) <= 0) {

            Integer situfam = (Integer) perceptorBean.getValor("situfam");
            Integer numdes = (Integer) perceptorBean.getValor("numdes");
            BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
            BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
            if (situfam == 1) {
                if (numdes == 1) {
                    limite = (retrib.subtract(BD15947.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.947,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                } else if (numdes > 1) {
                    limite = (retrib.subtract(BD17100.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.100,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                }
            } else if (situfam == 2) {

                if (numdes == 0) {
                    limite = (retrib.subtract(BD15456.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.456,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                } else if (numdes == 1) {
                    limite = (retrib.subtract(BD16481.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (16.481,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                } else if (numdes > 1) {
                    limite = (retrib.subtract(BD17634.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (17.634,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                }
            } else if (situfam == 3) {
                if (numdes == 0) {
                    limite = (retrib.subtract(BD14000.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (14.000,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                } else if (numdes == 1) {
                    limite = (retrib.subtract(BD14516.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (14.516,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                } else if (numdes > 1) {
                    limite = (retrib.subtract(BD15093.add(pension).add(desem))).multiply(LIMITE);
                    perceptorBean.escribirDesarrollo("LIMITE = [" + retrib + " - (15.093,00 + " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("desem") + ")] * 0,43 = " + limite);
                }
            }
            // limite stays zero when no threshold matches (situfam 1 with numdes 0, or situfam
            // outside 1 to 3), and the positive test then leaves cuota unchanged.
            if ((perceptorBean.getValorAsBigDecimal("cuota").compareTo(limite)) > 0 && (limite.compareTo(BigDecimal.ZERO) > 0)) {
                perceptorBean.setValor("cuota", limite);
                perceptorBean.escribirDesarrollo("CUOTA = " + limite);
            }
        }
        base1 = null;
        base2 = null;
        cuota1_1 = null;
        cuota1_2 = null;
        limite = null;

    } // fin del metodo

    private BigDecimal escala(BigDecimal blt, PerceptorBean perceptroBean) {
        BigDecimal cuota;
        // Progressive scale: each bracket applies its rate to the part above its lower bound, and
        // each fixed amount equals the scale at that bound, e.g. 12450 * 0.19 = 2365.50 and
        // 2365.50 + 7750 * 0.24 = 4225.50, so the result has no jumps. Example: blt 25000 gives
        // 4225.50 + 4800 * 0.30 = 5665.50.
        if (blt.compareTo(BD12450) < 0) {
            cuota = blt.multiply(BD019);
            perceptroBean.escribirDesarrollo("CUOTA = " + blt + " * 0.19 = " + cuota);
        } else if (blt.compareTo(BD20200) < 0) {
            cuota = BD236550.add(blt.subtract(BD12450).multiply(BD024));
            perceptroBean.escribirDesarrollo("CUOTA = 2365.50 + (" + blt + " - 12450.00 * 0.24) = " + cuota);
        } else if (blt.compareTo(BD35200) < 0) {
            cuota = BD42255.add(blt.subtract(BD20200).multiply(BD030));
            perceptroBean.escribirDesarrollo("CUOTA = 4225.50 + (" + blt + " - 20200.00 * 0.30) = " + cuota);
        } else if (blt.compareTo(BD60000) < 0) {
            cuota = BD872550.add(blt.subtract(BD35200).multiply(BD037));
            perceptroBean.escribirDesarrollo("CUOTA = 8725.50 + (" + blt + " - 35200.00 * 0.37) = " + cuota);
        } else if (blt.compareTo(BD300000) < 0) {
            cuota = BD1790150.add(blt.subtract(BD60000).multiply(BD045));
            perceptroBean.escribirDesarrollo("CUOTA = 17901.50 + (" + blt + " - 60000.00 * 0.45) = " + cuota);
        } else {
            cuota = BD12590150.add(blt.subtract(BD300000).multiply(BD047));
            perceptroBean.escribirDesarrollo("CUOTA = 125901.50 + (" + blt + " - 300000.00 * 0.47) = " + cuota);
        }
        return cuota;
    }

    private void rendimientosExentosDeRetencion(PerceptorBean perceptorBean) {

        // exentos is reset to false on each call, so a value left by an earlier calcular does not
        // carry over.
        perceptorBean.setValor("exentos", false);
        BigDecimal pension = perceptorBean.getValorAsBigDecimal("pension");
        BigDecimal desem = perceptorBean.getValorAsBigDecimal("desem");
        BigDecimal retrib = perceptorBean.getValorAsBigDecimal("retrib");

        // The outer test uses the largest threshold, BD17634, so higher incomes skip the
        // per-situation checks. Inside, the threshold depends on situfam and numdes, raised by
        // pension and desem. Example: situfam 3, numdes 0, pension 600 and retrib 14500 are exempt
        // since 14500 <= 14600.
        if (retrib.compareTo(BD17634.add(pension).add(desem)) <= 0) {
            Integer situfam = (Integer) perceptorBean.getValor("situfam");
            Integer numdes = (Integer) perceptorBean.getValor("numdes");

            // situfam 1 with numdes 0 matches no branch, so it is not exempt here.
            if (situfam == 1) {
                if (numdes == 1 && (retrib.compareTo(BD15947.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if (numdes > 1 && (retrib.compareTo(BD17100.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }
            } else if (situfam == 2) {
                if (numdes == 0 && (retrib.compareTo(BD15456.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if (numdes == 1 && (retrib.compareTo(BD16481.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if (numdes > 1 && (retrib.compareTo(BD17634.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }
            } else if (situfam == 3) {

                if (numdes == 0 && (retrib.compareTo(BD14000.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if (numdes == 1 && (retrib.compareTo(BD14516.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                } else if (numdes > 1 && (retrib.compareTo(BD15093.add(pension).add(desem))) <= 0) {
                    perceptorBean.setValor("exentos", true);
                    perceptorBean.escribirDesarrollo("EXENTOS = S");
                }
            }

        }
    }

    /**
     * Calcula "la base para determinar el tipo de retención".
     *
     * @param perceptorBean
     */
    private void baseParaCalcularElTipoDeretencion(PerceptorBean perceptorBean) {
        // redu adds pension, hijos, desem and the conyuge amount; base is rntredu minus redu, or
        // 0.00 when redu is at least rntredu. Example: rntredu 26200 with pension 600 and nothing
        // else gives base 25600.
        perceptorBean.setValor("redu", perceptorBean.getValorAsBigDecimal("pension").add(perceptorBean.getValorAsBigDecimal("hijos")).add(perceptorBean.getValorAsBigDecimal("desem")).add(perceptorBean.getValorAsBigDecimal("conyuge")));
        perceptorBean.escribirDesarrollo("REDU = " + perceptorBean.getValorAsBigDecimal("pension") + " + " + perceptorBean.getValorAsBigDecimal("hijos") + " + " + perceptorBean.getValorAsBigDecimal("desem") + " + " + perceptorBean.getValorAsBigDecimal("conyuge") + " = " + perceptorBean.getValor("redu"));
        if ((perceptorBean.getValorAsBigDecimal("rntredu")).compareTo(perceptorBean.getValorAsBigDecimal("redu")) > 0) {
            perceptorBean.setValor("base", (perceptorBean.getValorAsBigDecimal("rntredu")).subtract(perceptorBean.getValorAsBigDecimal("redu")));
            perceptorBean.escribirDesarrollo("BASE = " + perceptorBean.getValorAsBigDecimal("rntredu") + " - " + perceptorBean.getValorAsBigDecimal("redu") + " = " + perceptorBean.getValor("base"));
        } else {
            perceptorBean.setValor("base", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("BASE = 0,00");
        }
    }

    /**
     * Calcula el "mínimo personal y familiar" (MINPERFA)
     *
     * @param perceptorBean
     */
    private void minimoPersonalYFamiliar(PerceptorBean perceptorBean) {
        // Each sub-step stores its part under its own key (mincon, mindes, minas, mindis) and none
        // reads another's key, so only their completion before the sum below matters.
        minimoDelContribuyente(perceptorBean);
        minimoPorDescendientesMenor25AniosODiscapacitados(perceptorBean);
        minimoPorAscendientesMayor65AniosODiscapacitados(perceptorBean);
        minimoPorDiscapacidad(perceptorBean);

        perceptorBean.setValor("minperfa", ((perceptorBean.getValorAsBigDecimal("mincon").add(perceptorBean.getValorAsBigDecimal("mindes"))).add(perceptorBean.getValorAsBigDecimal("minas"))).add(perceptorBean.getValorAsBigDecimal("mindis")));

    }

    private void minimoPorDiscapacidad(PerceptorBean perceptorBean) {
        minimoPorDiscapacidadDelContribuyente(perceptorBean);
        minimoPordiscapacidadDeDescendientesYAscendientes(perceptorBean);
        // mindis = mindisc for the perceptor plus mdisdeas for descendants and ascendants, so both
        // sub-steps must have run.
        perceptorBean.setValor("mindis", perceptorBean.getValorAsBigDecimal("mindisc").add(perceptorBean.getValorAsBigDecimal("mdisdeas")));
    }

    private void minimoPordiscapacidadDeDescendientesYAscendientes(PerceptorBean perceptorBean) {

        // Bucle para calcular disdes y asisdes a partir de cada descendiente con discapacidad
        List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
        int tamDesc = descendientes.size();
        descendientes = null;

        BigDecimal disDes = BigDecimal.ZERO;
        BigDecimal asisDesc = BigDecimal.ZERO;
        for (int i = 0; i < tamDesc; i++) {
            DescendienteBean d = (DescendienteBean) perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
            // Each amount is multiplied by UNO or UNMEDIO according to isPorEntero. discapacidad 1
            // adds BD3000, 2 adds BD9000, and assistance adds another BD3000 for 2, or for 1 with
            // reduced mobility.
            BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
            int disca = d.getDiscapacidad();

            if (disca == 1) {
                disDes = disDes.add(BD3000.multiply(porEntero));
            } else if (disca == 2) {
                disDes = disDes.add(BD9000.multiply(porEntero));
            }

            if (disca == 2 || (disca == 1 && d.isMovilidadReducida())) {
                asisDesc = asisDesc.add(BD3000.multiply(porEntero));
            }
            d = null;
            porEntero = null;
        }
        perceptorBean.setValor("disdes", disDes.setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.setValor("asisdes", asisDesc.setScale(2, BigDecimal.ROUND_HALF_UP));
        disDes = null;
        asisDesc = null;
        // Bucle para calcular disas y asisas a partir de cada ascendiente con discapacidad

        List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
        int tamAsc = ascendientes.size();

        BigDecimal disAsc = BigDecimal.ZERO;
        BigDecimal asisAsc = BigDecimal.ZERO;
        for (int i = 0; i < tamAsc; i++) {
            AscendienteBean a = ascendientes.get(i);
            // Ascendant amounts are divided by convivencia with 10 decimals: convivencia 2 with
            // discapacidad 2 adds 4500 to disas and 1500 to asisas. A convivencia of 0 makes
            // divide throw ArithmeticException.
            BigDecimal convivencia = new BigDecimal(a.getConvivencia());
            int disca = a.getDiscapacidad();

            if (disca == 1) {
                disAsc = disAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
            } else if (disca == 2) {
                disAsc = disAsc.add(BD9000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
            }

            if (disca == 2 || (disca == 1 && a.isMovilidadReducida())) {
                asisAsc = asisAsc.add(BD3000.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
            }
            a = null;
            convivencia = null;
        }
        ascendientes = null;
        // Totals are rounded half-up to cents only after summing, so per-person fractions from the
        // divisions are kept until then.
        perceptorBean.setValor("disas", disAsc.setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.setValor("asisas", asisAsc.setScale(2, BigDecimal.ROUND_HALF_UP));

        perceptorBean.setValor("mdisdeas", (perceptorBean.getValorAsBigDecimal("disdes").add(perceptorBean.getValorAsBigDecimal("disas"))).add(perceptorBean.getValorAsBigDecimal("asisdes")).add(perceptorBean.getValorAsBigDecimal("asisas")));
        disAsc = null;
        asisAsc = null;
    }

    private void minimoPorDiscapacidadDelContribuyente(PerceptorBean perceptorBean) {
        // discaper 2 gives BD9000 and 1 gives BD3000; assistance BD3000 is added for discaper 2,
        // or for 1 when movilper is set. Example: discaper 1 with movilper gives mindisc 6000.
        Integer discaper = (Integer) perceptorBean.getValor("discaper");
        if (discaper == 2) {// "persona con grado de discapacidad igual o superior al 65%"
            perceptorBean.setValor("disper", BD9000);
        } else if (discaper == 1) { // "persona con grado de discapacidad igual o superior al 33% e inferior al 65%"
            perceptorBean.setValor("disper", BD3000);
        } else {
            perceptorBean.setValor("disper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        if (discaper == 2 || (discaper == 1 && (boolean) perceptorBean.getValor("movilper"))) {// "personas con movilidad reducida * "
            perceptorBean.setValor("asisper", BD3000);
        } else {
            perceptorBean.setValor("asisper", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        perceptorBean.setValor("mindisc", (perceptorBean.getValorAsBigDecimal("disper")).add(perceptorBean.getValorAsBigDecimal("asisper")));
    }

    private void minimoPorAscendientesMayor65AniosODiscapacitados(PerceptorBean perceptorBean) {
        // Bucle para calcular as65 y as75 a partir de cada ascendiente
        BigDecimal as65 = BigDecimal.ZERO;
        BigDecimal as75 = BigDecimal.ZERO;

        List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
        // A null list is treated as no ascendants.
        if (ascendientes == null) {
            ascendientes = new ArrayList<AscendienteBean>();
        }
        int edadAsc, nD = ascendientes.size();
        for (int i = 0; i < nD; i++) {
            AscendienteBean a = ascendientes.get(i);
            BigDecimal convivencia = new BigDecimal(a.getConvivencia());
            // Every listed ascendant adds BD1150 divided by convivencia regardless of age, and
            // those older than 74 also add BD1400 the same way. Example: one ascendant aged 80
            // with convivencia 2 gives as65 575.00 and as75 700.00.
            as65 = as65.add(BD1150.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
            int anioAsc = a.getAnioNacimiento();
            edadAsc = 2022 - anioAsc;
            if (edadAsc > 74) {
                as75 = as75.add(BD1400.divide(convivencia, 10, BigDecimal.ROUND_HALF_UP));
            }
            a = null;
            convivencia = null;
        }
        ascendientes = null;
        perceptorBean.setValor("as65", as65.setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.setValor("as75", as75.setScale(2, BigDecimal.ROUND_HALF_UP));

        perceptorBean.setValor("minas", (perceptorBean.getValorAsBigDecimal("as65")).add(perceptorBean.getValorAsBigDecimal("as75")));
        as65 = null;
        as75 = null;
    }

    /**
     * Calcula el "mínimo por descendientes" (MINDES)
     *
     * @param perceptorBean
     */
    private void minimoPorDescendientesMenor25AniosODiscapacitados(PerceptorBean perceptorBean) {
        // Bucle para calcular mindesg y mindes3 a partir de cada descendiente 
        List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
        // A null list counts as zero descendants, and the loop then reads nothing from
        // descendientesOrdenados.
        if (descendientes == null) {
            descendientes = new ArrayList<DescendienteBean>();
        }

        int anioDesc, anioAdop, tamDesc = descendientes.size();

        descendientes = null;

        BigDecimal mindesg = BigDecimal.ZERO;
        BigDecimal mindes3 = BigDecimal.ZERO;

        // The amount depends on position in descendientesOrdenados, sorted by birth year
        // ascending: the oldest gets BD2400, the next BD2700, the third BD4000 and every later one
        // BD4500, each times UNO or UNMEDIO.
        for (int i = 0; i < tamDesc; i++) {
            DescendienteBean d = (DescendienteBean)perceptorBean.getValor(DESCENDIENTES_ORDENADOS, i);
            anioDesc = d.getAnioNacimiento();
            BigDecimal porEntero = d.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
            switch (i) {
                case 0:
                    mindesg = mindesg.add(BD2400.multiply(porEntero));
                    break;
                case 1:
                    mindesg = mindesg.add(BD2700.multiply(porEntero));
                    break;
                case 2:
                    mindesg = mindesg.add(BD4000.multiply(porEntero));
                    break;
                default:
                    mindesg = mindesg.add(BD4500.multiply(porEntero));
            }
            anioAdop = d.getAnioAdopcion();
            // An extra BD2800 applies when the descendant was born after the cut-off year, or
            // adopted after it in a year not before the birth year; anioAdopcion 0 never meets the
            // adoption test.
            if (anioDesc > 2019 || (anioAdop >= anioDesc && anioAdop > 2019)) {
                mindes3 = mindes3.add(BD2800.multiply(porEntero));
            }
            d = null;
            porEntero = null;
        }
        // mindesg and mindes3 are rounded to cents before being summed into mindes.
        perceptorBean.setValor("mindesg", mindesg.setScale(2, BigDecimal.ROUND_HALF_UP));
        perceptorBean.setValor("mindes3", mindes3.setScale(2, BigDecimal.ROUND_HALF_UP));
        mindesg = null;
        mindes3 = null;

        perceptorBean.setValor("mindes", (perceptorBean.getValorAsBigDecimal("mindesg")).add(perceptorBean.getValorAsBigDecimal("mindes3")));
    }

    /**
     * Calcula el "mínimo del contribuyente" (MINCON)
     *
     * @param perceptorBean
     */
    private void minimoDelContribuyente(PerceptorBean perceptorBean) {
        perceptorBean.setValor("minper", BD5550);


        // Age is the reference year minus anoper, so a birth year of 0, which validar rejects,
        // yields a very large age and both extra amounts.
        long edad = 2022 - (Integer) perceptorBean.getValor(ERR_ANOPER);
        if (edad > 64) {
            perceptorBean.setValor("per65", BD1150);
        } else {
            perceptorBean.setValor("per65", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (edad > 74) {
            perceptorBean.setValor("per75", BD1400);
        } else {
            perceptorBean.setValor("per75", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        // Example: a perceptor aged 80 gets 5550 + 1150 + 1400 = 8100.
        perceptorBean.setValor("mincon", (perceptorBean.getValorAsBigDecimal("minper")).add(perceptorBean.getValorAsBigDecimal("per65")).add(perceptorBean.getValorAsBigDecimal("per75")));
        perceptorBean.escribirDesarrollo("MINCON = " + perceptorBean.getValorAsBigDecimal("minper") + " + " + perceptorBean.getValorAsBigDecimal("per65") + " + " + perceptorBean.getValorAsBigDecimal("per75") + " = " + perceptorBean.getValor("mincon"));
        // With the amounts set above the sum is at most BD8100, so this cap only binds if those
        // amounts change.
        if (perceptorBean.getValorAsBigDecimal("mincon").compareTo(BD8100) > 0) {
            perceptorBean.setValor("mincon", BD8100);
        }
    }

    /**
     * Calcula la "Reducción por ser desempleado" (DESEM)
     *
     * @param perceptorBean
     */
    private void reduccionPorSerDesempleado(PerceptorBean perceptorBean) {
        // situper 3 gives BD1200; every other code gives 0.00.
        if ((Integer) perceptorBean.getValor("situper") == 3) {
            perceptorBean.setValor("desem", BD1200);
        } else {
            perceptorBean.setValor("desem", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Calcula la "Reducción por tener más de 2 descendientes" (HIJOS)
     *
     * @param perceptorBean
     */
    private void reduccionMasDe2Descendientes(PerceptorBean perceptorBean) {
        // numdes counts every listed descendant, so three or more of any age give BD600.
        if ((Integer) perceptorBean.getValor("numdes") > 2) {
            perceptorBean.setValor("hijos", BD600);
        } else {
            perceptorBean.setValor("hijos", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Calcula la "Reducción pensionista de la Seguridad Social o Clases pasivas"
     * (PENSION)
     *
     * @param perceptorBean
     */
    private void reduccionPensionistaDeLaSSOClasesPasivas(PerceptorBean perceptorBean) {
        // situper 2 gives BD600; every other code gives 0.00.
        if ((Integer) perceptorBean.getValor("situper") == 2) {
            perceptorBean.setValor("pension", BD600);
        } else {
            perceptorBean.setValor("pension", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
    }

    private void calculosGastosDeducibles(PerceptorBean perceptorBean) {

        // otrosgastos is BD2000, plus BD2000 when movil is set, plus a disability amount only
        // while working (situper 1): BD7750 for discaper 2 or discaper 1 with movilper, BD3500 for
        // discaper 1 alone.
        perceptorBean.setValor("gastosgen", BD2000);
        if ((Boolean) perceptorBean.getValor("movil")) {
            perceptorBean.setValor("incregasmovil", BD2000);
        } else {
            perceptorBean.setValor("incregasmovil", BigDecimal.ZERO);
        }
        if ((Integer) perceptorBean.getValor("situper") == 1) {// Trabajando.
            int discaper = (Integer) perceptorBean.getValor("discaper");
            if (discaper == 2 || (discaper == 1 && (boolean) perceptorBean.getValor("movilper"))) {
                perceptorBean.setValor("incregasdistra", BD7750); // personas con movilidad reducida o discapacidad igual o superior al 65%
            } else if (discaper == 1) {
                perceptorBean.setValor("incregasdistra", BD3500); // personas con grado de discapacidad igual o superior al 33% e inferior al 65%
            } else { // sin discapacidad
                perceptorBean.setValor("incregasdistra", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        } else {
            perceptorBean.setValor("incregasdistra", BigDecimal.ZERO);
        }

        perceptorBean.setValor("otrosgastos", perceptorBean.getValorAsBigDecimal("gastosgen").add(perceptorBean.getValorAsBigDecimal("incregasmovil")).add(perceptorBean.getValorAsBigDecimal("incregasdistra")));
        perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("gastosgen") + " + " + perceptorBean.getValorAsBigDecimal("incregasmovil") + " + " + perceptorBean.getValorAsBigDecimal("incregasdistra") + " = " + perceptorBean.getValor("otrosgastos"));

        //En caso de que otrosGastos sea superior a las retribuciones deducidas las cotizaciones, se limita a dicha diferencia (y a cero si es negativa).
        BigDecimal valor = perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("cotizaciones"));
        if (valor.compareTo(BigDecimal.ZERO) < 0) {
            perceptorBean.setValor("otrosgastos", BigDecimal.ZERO);
            perceptorBean.escribirDesarrollo("OTROS GASTOS = 0");
        } else if (perceptorBean.getValorAsBigDecimal("otrosgastos").compareTo(valor) > 0) {
            perceptorBean.setValor("otrosgastos", valor);
            perceptorBean.escribirDesarrollo("OTROS GASTOS = " + perceptorBean.getValorAsBigDecimal("retrib") + " - " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + valor);
        }

        perceptorBean.setValor("gastos", perceptorBean.getValorAsBigDecimal("cotizaciones").add(perceptorBean.getValorAsBigDecimal("otrosgastos")));
        perceptorBean.escribirDesarrollo("GASTOS = " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " + " + perceptorBean.getValorAsBigDecimal("otrosgastos") + " = " + perceptorBean.getValor("gastos"));
    }

    private void rendimientoNetoTrabajo(PerceptorBean perceptorBean) {
        // rnt = retrib - irregular1 - irregular2 - cotizaciones, floored at zero; otrosgastos is
        // subtracted later, in rendimientoNetoReducido. Example: 30000 - 0 - 0 - 1905 = 28095.
        perceptorBean.setValor("rnt", BigDecimal.ZERO.max((perceptorBean.getValorAsBigDecimal("retrib").subtract(perceptorBean.getValorAsBigDecimal("irregular1")).subtract(perceptorBean.getValorAsBigDecimal("irregular2")).subtract(perceptorBean.getValorAsBigDecimal("cotizaciones")))));
        perceptorBean.escribirDesarrollo("RNT = " + perceptorBean.getValorAsBigDecimal("retrib") + " - " + perceptorBean.getValorAsBigDecimal("irregular1") + " - " + perceptorBean.getValorAsBigDecimal("irregular2") + " - " + perceptorBean.getValorAsBigDecimal("cotizaciones") + " = " + perceptorBean.getValor("rnt"));
    }

    private void reduccionPorObtencionDeRendimientosDelTrabajo(PerceptorBean perceptorBean) {
        reduccionDeCaracterGeneral(perceptorBean);
    }

    private void reduccionDeCaracterGeneral(PerceptorBean perceptorBean) {
        // red20 is BD5565 up to rnt BD13115, falls by 1.5 per euro above it and reaches 0 at
        // BD16825, where 5565 - 1.5 * 3710 = 0. Example: rnt 15000 gives 5565 - 2827.50 = 2737.50.
        if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD13115) <= 0) {
            perceptorBean.setValor("red20", BD5565);
            perceptorBean.escribirDesarrollo("RED20 = 5.565,00");
        } else if (perceptorBean.getValorAsBigDecimal("rnt").compareTo(BD16825) <= 0) {
            BigDecimal red20 = BD5565.subtract(BD15.multiply(perceptorBean.getValorAsBigDecimal("rnt").subtract(BD13115)));
            perceptorBean.setValor("red20", new BigDecimal(red20.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
            perceptorBean.escribirDesarrollo("RED20 = 5.565 - [1.5 * (" + perceptorBean.getValorAsBigDecimal("rnt") + " - 13.115,00)] = " + perceptorBean.getValor("red20"));
        } else {
            perceptorBean.setValor("red20", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP));
            perceptorBean.escribirDesarrollo("RED20 = 0");
        }
    }

    private void rendimientoNetoReducido(PerceptorBean perceptorBean) {
        // rntredu = rnt - otrosgastos - red20, floored at zero. Example: rnt 28095 with
        // otrosgastos 2000 and red20 0 gives 26095.
        perceptorBean.setValor("rntredu", (perceptorBean.getValorAsBigDecimal("rnt").subtract((perceptorBean.getValorAsBigDecimal("otrosgastos")))).subtract(perceptorBean.getValorAsBigDecimal("red20")));
        perceptorBean.setValor("rntredu", (perceptorBean.getValorAsBigDecimal("rntredu")).max(BigDecimal.ZERO));
        perceptorBean.escribirDesarrollo("RNTREDU = " + perceptorBean.getValorAsBigDecimal("rnt") + " - " + perceptorBean.getValorAsBigDecimal("otrosgastos") + " - " + perceptorBean.getValorAsBigDecimal("red20") + " = " + perceptorBean.getValor("rntredu"));
    }

    @Override
    public PerceptorBean createPerceptorBean() {
        return new PerceptorBeanImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ErrorValidacionBean> getErrores(final PerceptorBean perceptorBean) {
        // unmodifiableList wraps the bean's list without copying it, so callers can read but not
        // change the errors through this view.
        return Collections.unmodifiableList(perceptorBean.getErr());
    }

    /**
     * Devolver "cómputos de descendientes".
     */
    private void calculoYComputoDeDescendientes(PerceptorBean perceptorBean) {
        int edadDesc, anioDesc, anioAdop, disca;
        int numDesc = 0, numDes3 = 0, numDes325 = 0, numDes3En = 0, numDes325En = 0, numDesMas3 = 0, numDesMas3En = 0, numDes3365 = 0, numDes3365En = 0,
                numDescMov = 0, numDes65 = 0, numDes65En = 0, numDescMovEn = 0;

        // Sorting comes first so that comhijo1 to comhijo3 and numdesmas3 follow birth-year order,
        // oldest first.
        ordenarDescendientes(perceptorBean);
        List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
        String comhijo1 = "", comhijo2 = "", comhijo3 = "";
        int nD = descendientesOrdenados.size();
        for (int i = 0; i < nD; i++) {

            DescendienteBean descendiente = descendientesOrdenados.get(i);
            anioDesc = descendiente.getAnioNacimiento();
            edadDesc = 2022 - anioDesc;
            anioAdop = descendiente.getAnioAdopcion();

            BigDecimal porEntero1 = descendiente.isPorEntero() ? PerceptorBeanTipos.UNO : PerceptorBeanTipos.UNMEDIO;
            disca = descendiente.getDiscapacidad();
            numDesc++;
            // Descendants aged 3 or more and not adopted after the cut-off year count in numdes325
            // only when under 25 or disabled; the others (under 3, or adopted after it) count in
            // numdes3. A descendant aged 30 without disability is in numdes but in neither group.
            if (edadDesc >= 3 && anioAdop <= 2019) {
                if ((edadDesc >= 3 && edadDesc < 25) || (edadDesc >= 25 && disca != 0)) {
                    numDes325++;
                    if (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) {
                        numDes325En++;
                    }
                }
            } else {
                numDes3++;
                if (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) {
                    numDes3En++;
                }
            }

            // numDesc was already incremented, so cases 1 to 3 label the first three sorted
            // descendants "Por entero" or "Por mitad" and every later one counts in numdesmas3.
            switch (numDesc) {
                case 1:
                    comhijo1 = (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD;
                    break;
                case 2:
                    comhijo2 = (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD;
                    break;
                case 3:
                    comhijo3 = (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) ? POR_ENTERO : POR_MITAD;
                    break;
                default:
                    numDesMas3++;
                    if (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) {
                        numDesMas3En++;
                    }
            }

            // Reduced mobility is counted only for discapacidad 1; a descendant with discapacidad
            // 2 is counted in numdes65 whatever its mobility flag.
            if (disca == 1) {
                numDes3365++;
                if (descendiente.isMovilidadReducida()) {
                    numDescMov++;
                }

                if (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) {
                    numDes3365En++;
                    if (descendiente.isMovilidadReducida()) {
                        numDescMovEn++;
                    }
                }
            } else if (disca == 2) {
                numDes65++;
                if (porEntero1.compareTo(PerceptorBeanTipos.UNO) == 0) {
                    numDes65En++;
                }
            }
            descendiente = null;
            porEntero1 = null;
        }

        descendientesOrdenados = null;

        // Los valores con sufijo "en" cuentan solo los descendientes computados por entero.
        // numdes: número de descendientes.
        perceptorBean.setValor("numdes", numDesc);
        // numdes3: descendientes menores de 3 años o adoptados después de 2019.
        perceptorBean.setValor("numdes3", numDes3);
        // numdes325: descendientes de 3 o más años, menores de 25 o con discapacidad.
        perceptorBean.setValor("numdes325", numDes325);
        // numdesmas3: descendientes a partir del cuarto.
        perceptorBean.setValor("numdesmas3", numDesMas3);
        perceptorBean.setValor("numdesmas3en", numDesMas3En);
        perceptorBean.setValor("numdes325en", numDes325En);
        perceptorBean.setValor("numdes3en", numDes3En);
        // numdes3365: descendientes con discapacidad igual o superior al 33% e inferior al 65%.
        perceptorBean.setValor("numdes3365", numDes3365);
        perceptorBean.setValor("numdes3365en", numDes3365En);
        // numdesmov: descendientes de numdes3365 con movilidad reducida.
        perceptorBean.setValor("numdesmov", numDescMov);
        perceptorBean.setValor("numdesmoven", numDescMovEn);
        // numdes65: descendientes con discapacidad igual o superior al 65%.
        perceptorBean.setValor("numdes65", numDes65);
        perceptorBean.setValor("numdes65en", numDes65En);
        perceptorBean.setValor("comhijo1", comhijo1);
        perceptorBean.setValor("comhijo2", comhijo2);
        perceptorBean.setValor("comhijo3", comhijo3);

    }

    private void calculoYComputoDeAscendientes(PerceptorBean perceptorBean) {

        int numAsc = 0, numAs65A = 0, numAs65AEn = 0, numAs75A = 0, numAs75AEn = 0, numAs3365 = 0, numAs3365En = 0, numAs65 = 0, numAs65En = 0,
                numAsMov = 0, numAsMovEn = 0, edadAs, disca;

        List<AscendienteBean> ascendientes = (List<AscendienteBean>) perceptorBean.getValor("ascendientes");
        int nD = ascendientes.size();
        for (int i = 0; i < nD; i++) {

            AscendienteBean ascendiente = ascendientes.get(i);
            // convivencia is turned into a BigDecimal and back with intValue; the "en" counts
            // include only ascendants whose convivencia is 1.
            BigDecimal convivencia = new BigDecimal(ascendiente.getConvivencia());
            edadAs = 2022 - ascendiente.getAnioNacimiento();
            disca = ascendiente.getDiscapacidad();

            numAsc++;
            // The age groups are exclusive: above 74 goes to numas75a, 65 to 74 or any disabled
            // ascendant under 65 goes to numas65a, and one under 65 without disability goes to
            // neither.
            if (edadAs > 74) {
                numAs75A++;
                if (convivencia.intValue() == 1) {
                    numAs75AEn++;
                }
            } else if ((edadAs <= 74 && edadAs > 64) || (edadAs <= 64 && disca != 0)) {
                numAs65A++;
                if (convivencia.intValue() == 1) {
                    numAs65AEn++;
                }
            }
            if (disca == 1) {
                numAs3365++;
                if (convivencia.intValue() == 1) {
                    numAs3365En++;
                }
                if (ascendiente.isMovilidadReducida()) {
                    numAsMov++;
                    if (convivencia.intValue() == 1) {
                        numAsMovEn++;
                    }
                }
            } else if (disca == 2) {
                numAs65++;
                if (convivencia.intValue() == 1) {
                    numAs65En++;
                }
            }
            ascendiente = null;
            convivencia = null;

        }
        ascendientes = null;

        // Los valores con sufijo "en" cuentan solo los ascendientes con convivencia igual a 1.
        perceptorBean.setValor("numas", numAsc); // Número de ascendientes.
        perceptorBean.setValor("numas65a", numAs65A); // Ascendientes de 65 a 74 años, o menores de 65 con discapacidad
        perceptorBean.setValor("numas65aen", numAs65AEn);
        perceptorBean.setValor("numas75a", numAs75A); // Ascendientes mayores de 74 años
        perceptorBean.setValor("numas75aen", numAs75AEn);
        perceptorBean.setValor("numas3365", numAs3365); // Ascendientes con discapacidad igual o superior al 33% e inferior al 65%
        perceptorBean.setValor("numas3365en", numAs3365En);
        perceptorBean.setValor("numas65", numAs65); // Ascendientes con discapacidad igual o superior al 65%
        perceptorBean.setValor("numas65en", numAs65En);
        perceptorBean.setValor("numasmov", numAsMov); // numas3365 con movilidad reducida
        perceptorBean.setValor("numasmoven", numAsMovEn);
    }

    private void setRegularizacion(PerceptorBean perceptorBean) {
        //Determina si hay regularización
        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");
        // Starts false, so an array with no true entry after index 0 means no regularization.
        boolean regularizacion = false;
        for (int i = 1; i < causa.length; i++) {//Recorremos todas las causas
            if ((Boolean) perceptorBean.getValor("causa", i)) {//Comprobamos que existe alguna a True.
                regularizacion = true;
                break;
            }
        }
        perceptorBean.setValor("regularizacion", regularizacion);
    }

    /**
     * @return Verifica si en el NIF todos los caracteres son mayúsculas o dígitos.
     */
    private boolean validaNifMayus(String nif) {
        // An empty string returns true; callers test for empty NIFs before calling it. Lower-case
        // letters, spaces and punctuation fail because only VALIDOSNIF characters pass.
        int length = nif.length();
        for (int i = 0; i < length; i++) {
            if (VALIDOSNIF.indexOf(nif.charAt(i))
                    == -1) {
                return false;
            }
        }

        return true;
    }

    protected void ordenarDescendientes(PerceptorBean perceptorBean) {
        List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
        List<DescendienteBean> descendientesOrdenados = (List<DescendienteBean>) perceptorBean.getValor(DESCENDIENTES_ORDENADOS);
        // descendientesOrdenados is reused in place: it is cleared, padded with the same new
        // DescendienteBean repeated because Collections.copy needs a destination at least as long
        // as the source, then overwritten slot by slot with the entries of descendientes.
        descendientesOrdenados.clear();
        descendientesOrdenados.addAll(Collections.nCopies(descendientes.size(),
                perceptorBean.createDescendienteBean()));
        Collections.copy(descendientesOrdenados, descendientes);
        // Sorts by birth year ascending, oldest first; Collections.sort is stable, so descendants
        // born the same year keep their input order.
        Collections.sort(descendientesOrdenados,
                new Comparator<DescendienteBean>() {
                    public int compare(DescendienteBean o1, DescendienteBean o2) {
                        return o1.getAnioNacimiento() - o2.getAnioNacimiento();
                    }
                });

        perceptorBean.setValor(DESCENDIENTES_ORDENADOS, descendientesOrdenados);
        descendientes = null;
        descendientesOrdenados = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean avisoMonoparental(final PerceptorBean perceptorBean) {
        List<DescendienteBean> descendientes = (List<DescendienteBean>) perceptorBean.getValor("descendientes");
        int nD = descendientes.size();
        // Returns false at the first descendant born after the cut-off year, or born by then with
        // discapacidad 2; an empty list returns true.
        for (int i = 0; i < nD; i++) {
            DescendienteBean d = descendientes.get(i);
            int anioDesc = d.getAnioNacimiento();
            int disca = d.getDiscapacidad();
            if (anioDesc > 2004) {
                return false;
            } else if (anioDesc <= 2004 && disca == 2) {
                return false;
            }
        }
        DescendienteBean d = null;
        descendientes = null;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean avisoTipoA(final PerceptorBean perceptorBean) {
        if ((boolean) perceptorBean.getValor("regularizacion") == false) {
            return false;
        }
        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");
        // Only regularizations whose causes exclude 9, 10 and 11 are compared.
        if (causa[9] || causa[11] || causa[10]) {
            return false;
        }

        // Compares the earlier effective rate retenido / percibido, truncated to 4 decimals, with
        // tipoa / 100. Example: retenido 1200 and percibido 12000 give 0.1000; tipoa 12 gives 0.12
        // and a difference of 0.02. A zero percibido makes divide throw ArithmeticException.
        BigDecimal tipoACalculado = ((perceptorBean.getValorAsBigDecimal("retenido")
                .divide(perceptorBean.getValorAsBigDecimal("percibido"),
                        10, BigDecimal.ROUND_HALF_UP)).setScale(4, BigDecimal.ROUND_DOWN));
        BigDecimal porcentajeTipoA = (perceptorBean.getValorAsBigDecimal("tipoa")).divide(BigDecimal.valueOf(100));
        BigDecimal diferencia = porcentajeTipoA.subtract(tipoACalculado).abs();
        int resultado = PerceptorBeanTipos.MARGEN_ERROR_TIPO.compareTo(diferencia);
        diferencia = null;
        tipoACalculado = null;
        // resultado compares the margin with the difference: equal or positive (difference within
        // margin) returns false, and only a difference strictly above MARGEN_ERROR_TIPO returns
        // true.
        if (resultado == 0) {
            return false;
        }
        if (resultado <= 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean avisosBaseA(final PerceptorBean perceptorBean) {
        if ((boolean) perceptorBean.getValor("regularizacion") == false) {
            return false;
        }
        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");
        // Warns when a regularization uses none of causes 9, 10 and 11 and basea was left at zero.
        if (causa[11] == false && causa[10] == false && causa[9] == false
                && perceptorBean.getValorAsBigDecimal("basea").compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean avisosRetribA(final PerceptorBean perceptorBean) {
        // Warns when cause 11 is selected and retrib is below percibido; validar records R9061 in
        // that case and also when both are equal.
        if ((boolean) perceptorBean.getValor("regularizacion") && ((boolean) perceptorBean.getValor("causa", 11)
                && perceptorBean.getValorAsBigDecimal("retrib").compareTo(perceptorBean.getValorAsBigDecimal("percibido")) < 0)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validarPostCalculos(PerceptorBean perceptorBean) {
        // Runs after calcular, since base, minperfa and minopago are written there; the result is
        // taken from the bean's whole error list, not only from the checks here.
        boolean causa[] = (boolean[]) perceptorBean.getValor("causa");
        // R9083        "De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",     basea
        // R9084        "De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa de regularización consignada.",  minperfaa
        // R9085        "La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.",     minopagoa

        if (causa[1] && (perceptorBean.getValorAsBigDecimal("base").compareTo(perceptorBean.getValorAsBigDecimal("basea")) == 0)) {
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9083", "De los datos introducidos no se desprende que se hayan producido variaciones en la base para determinar el tipo de retención, lo cual es incompatible con la causa de " + REGULARIZACION_CONSIGNADA, ERR_BASEA, -1));
        }

        // Cause 1 needs base to differ from basea and cause 2 needs minperfa to differ from
        // minperfaa; compareTo ignores scale, so 100.0 and 100.00 count as equal.
        if (causa[2] && (perceptorBean.getValorAsBigDecimal("minperfa").compareTo(perceptorBean.getValorAsBigDecimal("minperfaa")) == 0)) {

            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9084", "De los datos introducidos no se desprende que se hayan producido variaciones en el mínimo personal y familiar para determinar el tipo de retención, lo cual es incompatible con la causa de " + REGULARIZACION_CONSIGNADA, ERR_MINPERFAA, -1));
        }
        // minopago can turn negative when regularizacion subtracts 2% amounts from minopagoa, e.g.
        // minopagoa 100 with 18000 still to be paid under cause 10 gives -260.
        if ((boolean) perceptorBean.getValor("regularizacion")) {
            if( perceptorBean.getValorAsBigDecimal("minopagoa").compareTo(BigDecimal.ZERO) != 0){
                if(perceptorBean.getValorAsBigDecimal("minopago").compareTo(BigDecimal.ZERO) < 0){
            perceptorBean.setErr(new ErrorValidacionBeanImpl(TipoErrorValidacion.ERROR,
                    "R9085", "La cantidad consignada en importe de la minoración por pagos de préstamos para la vivienda determinado antes de la regularización es incorrecta.", ERR_MINOPAGOA, -1));
            }
            }
        }

        return perceptorBean.getErr().isEmpty();
    }

    @Override
    public String getVersion() {
        Properties prop = new Properties();
        try {
            // Reads version.mc from a properties resource on the classpath; getProperty returns
            // null when the key is absent.
            prop.load(getClass().getResourceAsStream("/WEB-INF/R220/modelo.properties"));
        } catch (IOException e) {
        }

        return prop.getProperty("version.mc");
    }
    
    @Override
    public PerceptorBean createPerceptorBeanFromJson(String perceptorJson) {
        // The adapters let Gson build DescendienteBeanImpl and AscendienteBeanImpl wherever it
        // needs a DescendienteBean or AscendienteBean while filling PerceptorBeanImpl.
        class DescendienteAdapter extends TypeAdapter<DescendienteBean> {
            public DescendienteBean read(JsonReader reader) throws IOException {
                // A JSON null yields a null element; absent fields keep 0 or false, and unknown
                // names are passed over with skipValue.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                
                int anioNacimiento = 0;
                int anioAdopcion = 0;
                boolean porEntero = false;
                int discapacidad = 0;
                boolean movilidadReducida = false;
                
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("anioNacimiento".equals(name)) {
                        anioNacimiento = reader.nextInt();
                    } else if ("anioAdopcion".equals(name)) {
                        anioAdopcion = reader.nextInt();
                    } else if ("porEntero".equals(name)) {
                        porEntero = reader.nextBoolean();
                    } else if ("discapacidad".equals(name)) {
                        discapacidad = reader.nextInt();
                    } else if ("movilidadReducida".equals(name)) {
                        movilidadReducida = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                
                return new DescendienteBeanImpl(anioNacimiento, anioAdopcion, porEntero, discapacidad, movilidadReducida);
            }

            public void write(JsonWriter writer, DescendienteBean descendiente) throws IOException {                
            }
        }
        // Same scheme for ascendants; a missing convivencia stays 0, which makes the divisions by
        // convivencia in calcular throw ArithmeticException.
        class AscendienteAdapter extends TypeAdapter<AscendienteBean> {
            public AscendienteBean read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                
                int anioNacimiento = 0;
                int convivencia = 0;
                int discapacidad = 0;
                boolean movilidadReducida = false;
                
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("anioNacimiento".equals(name)) {
                        anioNacimiento = reader.nextInt();
                    } else if ("convivencia".equals(name)) {
                        convivencia = reader.nextInt();
                    } else if ("discapacidad".equals(name)) {
                        discapacidad = reader.nextInt();
                    } else if ("movilidadReducida".equals(name)) {
                        movilidadReducida = reader.nextBoolean();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                
                return new AscendienteBeanImpl(anioNacimiento, convivencia, discapacidad, movilidadReducida);
            }

            public void write(JsonWriter writer, AscendienteBean ascendiente) throws IOException {                
            }
        }
        
        // Both adapters are registered on one Gson instance; fields of PerceptorBeanImpl without
        // an adapter are filled by Gson's default reflective mapping from matching JSON names.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DescendienteBean.class, new DescendienteAdapter())
                .registerTypeAdapter(AscendienteBean.class, new AscendienteAdapter())
                .create();
        return gson.fromJson(perceptorJson, PerceptorBeanImpl.class);
    }    
    
    /** Verifica si una cadena es alfabética conforme las directivas de la AEAT
     * @param   sCadena cadena de caracteres a validar.
     * @return  <CODE>true</CODE> si <CODE>sCadena</CODE> es alfabética
     */
    public static boolean esAlfabeticoAEAT(String sCadena) {

        try {

            // Every character is tested with admitirExtendido true, so lower-case and accented
            // letters pass; an empty string returns true and a null string ends in the catch and
            // returns false.
            for (int i = 0; i < sCadena.length(); i++) {
                if (!esAlfabeticoAEAT(sCadena.charAt(i), true)) {
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Verifica si un caracter es alfabético conforme las directivas de la AEAT
     * @param   c   caracter a validar.
     * @param   admitirExtendido    admitir minúsculas y caracteres acentuados.
     * @return  <CODE>true</CODE> si <CODE>c</CODE> es alfabético
     */
    public static boolean esAlfabeticoAEAT(char c, boolean admitirExtendido) {
        // Si admite extendido
        try {
            // With admitirExtendido, lower-case letters, ç, ñ and the listed accented vowels in
            // both cases are accepted first; every call then accepts upper-case A to Z, Ñ, Ç and
            // the characters - space ' . , : _ ( ) &.
            if (admitirExtendido) {
                if ((byte) c >= 97 && (byte) c <= 122) {
                    //"a"->"z"
                    return (true);
                }

                if (c == 'ç') {
                    //"[ç]" ||
                    return (true);
                }

                if (c == 'ñ') {
                    //"[ñ]" ||
                    return (true);
                }

                if (c == 'á' || c == 'Á' || c == 'À' || c == 'à' || c == 'ä' || c == 'Ä') {
                    //"[áÁÀàäÄ]"
                    return (true);
                }

                if (c == 'é' || c == 'É' || c == 'È' || c == 'è' || c == 'ë' || c == 'Ë') {
                    //"|[éÉÈèëË]"
                    return (true);
                }

                if (
                        c == 'í' || c == 'Í' || c == 'Ì' || c == 'ì' || c == 'ï' || c == 'Ï') {
                    //"|[íÍÌìïÏ]"||
                    return (true);
                }

                if (c == 'ó' || c == 'Ó' || c == 'Ò' || c == 'ò' || c == 'ö' || c == 'Ö') {
                    //"|[óÓÒòöÖ]"||
                    return (true);
                }

                if (c == 'ú' || c == 'Ú' || c == 'Ù' || c == 'ù' || c == 'ü' || c == 'Ü') {
                    //"|[úÚÙùüÜ]"
                    return (true);
                }
            }

            if (esAlfabetico(c)) {
                return (true);
            }

            if (c == 'Ñ') {
                //"[Ñ]" ||
                return (true);
            }

            if (c == 'Ç') {
                //"[Ç]" ||
                return (true);
            }

            if (c == '-') {
                //"[-]" ||
                return (true);
            }

            if (c == ' ') {
                //"[ ]" ||
                return (true);
            }

            if (c == '\'') {
                //"[']" ||
                return (true);
            }

            if (c == '.') {
                //"[.]" ||
                return (true);
            }

            if (c == ',') {
                //"[,]" ||
                return (true);
            }

            if (c == ':') {
                //"[:]" ||
                return (true);
            }

            if (c == '_') {
                //"[_]" ||
                return (true);
            }

            if (c == '(') {
                //"[(]" ||
                return (true);
            }

            if (c == ')') {
                // "[)]" ||
                return (true);
            } else if (c == '&') {
                //"|[&]");
                return (true);
            }

            return (false);
        } catch (Exception ex) {
            return (false);
        }
    }

    /**
     * Verifica si un caracter es una letra mayúscula entre "A" y "Z".
     * @param c caracter a validar.
     * @return  <CODE>true</CODE> si <CODE>c</CODE> es alfabético
     */
    public static boolean esAlfabetico(char c) {
        return (ascii65a90(c));
    }

    /**
     * Verifica si un char está entre 65 y 90 del código ascii
     * @param c char a validar
     * @return boolean si <CODE>c</CODE> está entre 65 y 90 del código ascii
     */
    private static boolean ascii65a90(char c) {
        return (byte) c >= 65 && (byte) c <= 90;
        //LETRAS Mayúsculas -> "A"<->"Z"
    }

    /** Verifica si una cadena es alfanumérica conforme las directivas de la AEAT
     * @param sCadena a validar
     * @return   <CODE>true</CODE> si <CODE>sCadena</CODE> es alfanumérica
     */
    public static boolean esAlfanumericaAEAT(String sCadena) {
        try {
            // Same loop as the string form of esAlfabeticoAEAT but using the character form of
            // esAlfanumericaAEAT; empty returns true and null returns false.
            for (int i = 0; i < sCadena.length(); i++) {
                if (!esAlfanumericaAEAT(sCadena.charAt(i))) {
                    return false;
                }
            }
            return true;
        } catch (Exception Ex) {
            return false;
        }

    }

    /**
     * Verifica si un caracter es alfanumérico conforme las directivas de la AEAT
     * @param c caracter a validar.
     * @return  <CODE>true</CODE> si <CODE>c</CODE> es alfanumérico
     */
    public static boolean esAlfanumericaAEAT(char c) {
        try {
            // Extends the extended alphabetic set with the digits 0 to 9, ';' and '/'.
            if (esAlfabeticoAEAT(c, true)) {
                return true;
            }

            if (esNumerica(c)) {
                return true;
            }
            if (c == ';') {
                return true;
            }
            if (c == '/') {
                return true;
            }

            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Verifica si un char está entre 48 y 57 del código ascii
     * @param c char a validar.
     * @return   boolean si <CODE>c</CODE> está entre 48 y 57 del código ascii
     */
    public static boolean esNumerica(char c) {
        return (ascii48a57(c));
    }

    /**
     * Verifica si un char está entre 48 y 57 del código ascii
     * @param  c char a validar
     * @return boolean si <CODE>c</CODE> está entre 48 y 57 del código ascii
     */
    private static boolean ascii48a57(char c) {
        return (byte) c >= 48 && (byte) c <= 57;
        //"0"->"9"
    }

}
