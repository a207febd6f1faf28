/*
 * Every class here has a single static method that takes a session and a close flag and does no
 * recalculation work of its own; PU and VatObrotAll name that method recalcSummary, while every
 * other class names it recalc.
 */
package unnamed;

/*
 * Stand-ins for the program's other modules (accounting, VAT registers, reports and the like)
 * that lie outside this part and that Recalculator.recalcAll runs in turn. Each one only closes
 * the session when the flag says so.
 */

class PeDPrR { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PK { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PK_Tow { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PozdokOpt { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PKWiF { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class Dekl { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DokTR { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class RKZB { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class AktualizacjaCenPaczek { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PozdokELog { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PozdokEfis { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KSPCyk { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KSPKonto { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KSPPod { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KSPSrtPlat { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class rKS { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class podatki_KSF { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class treciDokSet { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class ewidencjaKupna { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class ewidencjaSprzedazy { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class Deklaracjavatu { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KSPKorekta { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KorektaWKTrP { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DokVatR { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DokVatRCol { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PDopRKat { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class KDIP { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class wzorce { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class Nadplaty { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class SupportTest { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class TKOR { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PP { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class FinansowaEwidencjaKosztow { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class QPVat { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class QuantumPos { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class RaportyEgo { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PottwS { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class Pzamsrej { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class FInans { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class ObrDokETRY { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class SDEC { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class newproc { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DEI { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DEIDS { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class DekEwrCzynn { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class RaportyOdgPSEREJOA { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class RaportyOdgPSEREL { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PRAG { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PPLAT { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class PU { static void recalcSummary(Session session, boolean close) { if (close) session.close(); } }
class KSPQuerry { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class VatObrotAll { static void recalcSummary(Session session, boolean close) { if (close) session.close(); } }
class Faktury { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class Paragon { static void recalc(Session session, boolean close) { if (close) session.close(); } }
class ParagonDS { static void recalc(Session session, boolean close) { if (close) session.close(); } }
