/*
 * Runs a recalculation over a fixed sequence of classes, passing each one the same session and
 * false. Most are called through recalc, and two through recalcSummary.
 */
package unnamed;

public class Recalculator {

    /**
     * The method is static and keeps no state. It neither opens nor closes the session, so the
     * caller owns the session's lifetime.
     */
    public static void recalcAll(Session session) {
            // Calls run strictly in listing order and nothing is caught here. An exception from
            // any call therefore leaves every later call in the list unrun, so placement in the
            // list matters when adding or moving an entry.
            PeDPrR.recalc(session, false);
            PK.recalc(session, false);
            PK_Tow.recalc(session, false);
            PozdokOpt.recalc(session, false);
            PKWiF.recalc(session, false);
            Dekl.recalc(session, false);
            DokTR.recalc(session, false);
            RKZB.recalc(session, false);
            AktualizacjaCenPaczek.recalc(session, false);
            PozdokELog.recalc(session, false);
            PozdokEfis.recalc(session, false);
            KSPCyk.recalc(session, false);
            KSPKonto.recalc(session, false);
            KSPPod.recalc(session, false);
            KSPSrtPlat.recalc(session, false);
            rKS.recalc(session, false);
            podatki_KSF.recalc(session, false);
            treciDokSet.recalc(session, false);
            // PosDocument is the same type that RecipeBatchNode uses for recipe documents. Here
            // only its static recalc is invoked, with no document involved.
            PosDocument.recalc(session, false);
            ewidencjaKupna.recalc(session, false);
            ewidencjaSprzedazy.recalc(session, false);
            Deklaracjavatu.recalc(session, false);
            KSPKorekta.recalc(session, false);
            KorektaWKTrP.recalc(session, false);
            DokVatR.recalc(session, false);
            DokVatRCol.recalc(session, false);
            PDopRKat.recalc(session, false);
            KDIP.recalc(session, false);
            wzorce.recalc(session, false);
            Nadplaty.recalc(session, false);
            IssueDoc.recalc(session, false);
            SupportTest.recalc(session, false);
            TKOR.recalc(session, false);
            PP.recalc(session, false);
            FinansowaEwidencjaKosztow.recalc(session, false);
            QPVat.recalc(session, false);
            QuantumPos.recalc(session, false);
            RaportyEgo.recalc(session, false);
            PottwS.recalc(session, false);
            Pzamsrej.recalc(session, false);
            FInans.recalc(session, false);
            ObrDokETRY.recalc(session, false);
            SDEC.recalc(session, false);
            newproc.recalc(session, false);
            DEI.recalc(session, false);
            DEIDS.recalc(session, false);
            DekEwrCzynn.recalc(session, false);
            RaportyOdgPSEREJOA.recalc(session, false);
            RaportyOdgPSEREL.recalc(session, false);
            PRAG.recalc(session, false);
            PPLAT.recalc(session, false);
            // PU exposes recalcSummary instead of recalc but takes the same session-and-false
            // pair; VatObrotAll below is called the same way.
            PU.recalcSummary(session, false);
            KSPQuerry.recalc(session, false);
            VatObrotAll.recalcSummary(session, false);
            Faktury.recalc(session, false);
            Paragon.recalc(session, false);
            ParagonDS.recalc(session, false);
    }
}
