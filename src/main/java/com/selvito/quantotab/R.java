package com.selvito.quantotab;

public final class R {
  private R() {}

  public static final class color {
    public static int black                    = 0x7f050021;
    public static int lightgray                = 0x7f050060;
    public static int purple_200               = 0x7f0502f6;
    public static int purple_500               = 0x7f0502f7;
    public static int purple_700               = 0x7f0502f8;
    public static int teal_200                 = 0x7f050305;
    public static int teal_700                 = 0x7f050306;
    public static int white                    = 0x7f050309;

    private color() {}
  }

  public static final class drawable {
    public static int baseline_close_24        = 0x7f07007a;
    public static int checkbox_custom          = 0x7f070083;
    public static int checkbox_off             = 0x7f070084;
    public static int checkbox_on              = 0x7f070085;
    public static int ic_audio                 = 0x7f07008c;
    public static int ic_launcher_background   = 0x7f070096;
    public static int ic_launcher_foreground   = 0x7f070097;
    public static int rounded_button           = 0x7f0700e8;
    public static int rounded_button_over      = 0x7f0700e9;

    private drawable() {}
  }

  public static final class id {
    public static int BtnAllegati              = 0x7f080003;
    public static int BtnComponenti            = 0x7f080004;
    public static int BtnContainer             = 0x7f080005;
    public static int BtnControlli             = 0x7f080006;
    public static int BtnDatiSaldo             = 0x7f080007;
    public static int BtnIstruzioni            = 0x7f080008;
    public static int BtnLavorazioni           = 0x7f080009;
    public static int BtnPresenze              = 0x7f08000a;
    public static int BtnVerificheIniziali     = 0x7f08000b;
    public static int Collo                    = 0x7f08000d;
    public static int Confezioni               = 0x7f08000e;
    public static int ConfezioniLbl            = 0x7f08000f;
    public static int LatoControlli            = 0x7f080011;
    public static int Lotto                    = 0x7f080012;
    public static int Lyt_Azioni               = 0x7f080013;
    public static int Lyt_Azioni2              = 0x7f080014;
    public static int Lyt_Funzioni             = 0x7f080015;
    public static int PzxConf                  = 0x7f080018;
    public static int Saldo                    = 0x7f08001e;
    public static int Versione                 = 0x7f080021;
    public static int azioniDatiChiusura       = 0x7f08006d;
    public static int btnConferma              = 0x7f08007a;
    public static int btnControlli             = 0x7f08007b;
    public static int btnDelLav                = 0x7f08007c;
    public static int btnDevMode               = 0x7f08007d;
    public static int btnDocumenti             = 0x7f08007e;
    public static int btnIstruzioni            = 0x7f08007f;
    public static int btnLavorazione           = 0x7f080080;
    public static int btnLogOut                = 0x7f080081;
    public static int btnPresenze              = 0x7f080082;
    public static int btnSalvaControllo        = 0x7f080083;
    public static int btnSalvaLavorazione      = 0x7f080084;
    public static int btnSalvaPresenza         = 0x7f080085;
    public static int btnSalvaVerifica         = 0x7f080086;
    public static int btnVerifica              = 0x7f080087;
    public static int btn_annulla              = 0x7f080088;
    public static int btn_conferma             = 0x7f080089;
    public static int btn_conferma_trash       = 0x7f08008a;
    public static int btn_documenti            = 0x7f08008b;
    public static int btn_istruzioni           = 0x7f08008c;
    public static int btn_lavorazione          = 0x7f08008d;
    public static int btn_sendPresenze         = 0x7f08008e;
    public static int btn_sendclqualita        = 0x7f08008f;
    public static int btn_sendclqualita_trash  = 0x7f080090;
    public static int btn_sendfase             = 0x7f080091;
    public static int btn_sendfasiiniziali     = 0x7f080092;
    public static int btn_sendversamento       = 0x7f080093;
    public static int buttonLogin              = 0x7f080094;
    public static int campoValore              = 0x7f080098;
    public static int checkBox                 = 0x7f0800a3;
    public static int checkColore              = 0x7f0800a4;
    public static int checkContenitoriPuliti   = 0x7f0800a5;
    public static int checkControlloMaster     = 0x7f0800a6;
    public static int checkEtichetta           = 0x7f0800a7;
    public static int checkLineaPulita         = 0x7f0800a8;
    public static int checkMaterialiEstranei   = 0x7f0800a9;
    public static int checkbox_controllo       = 0x7f0800ab;
    public static int close_controlliqualita   = 0x7f0800b3;
    public static int close_saldocommessa      = 0x7f0800b4;
    public static int close_verificheiniziali  = 0x7f0800b5;
    public static int commesse                 = 0x7f0800b8;
    public static int datainizio               = 0x7f0800c9;
    public static int dittasede                = 0x7f0800de;
    public static int editBlock                = 0x7f0800ed;
    public static int editDataPres             = 0x7f0800ee;
    public static int editDataProduzione       = 0x7f0800ef;
    public static int editIdArticolo           = 0x7f0800f0;
    public static int editIdCarico             = 0x7f0800f1;
    public static int editIdOperatore          = 0x7f0800f2;
    public static int editIdOperatorePres      = 0x7f0800f3;
    public static int editLottoAstuccio        = 0x7f0800f4;
    public static int editLottoMaster          = 0x7f0800f5;
    public static int editOperatore            = 0x7f0800f6;
    public static int editOraControllo         = 0x7f0800f7;
    public static int editOraFinePres          = 0x7f0800f8;
    public static int editOraInizioPres        = 0x7f0800f9;
    public static int editOraProduzione        = 0x7f0800fa;
    public static int editQtaCaricata          = 0x7f0800fb;
    public static int editTexCompanyCode       = 0x7f0800fc;
    public static int editTexPassword          = 0x7f0800fd;
    public static int editTexUsername          = 0x7f0800fe;
    public static int edit_ricerca_controlli   = 0x7f080100;
    public static int edit_ricerca_operatori   = 0x7f080101;
    public static int edit_ricerca_responsabili = 0x7f080102;
    public static int edit_ricerca_responsabili_qualita = 0x7f080103;
    public static int edtConsiderazioni        = 0x7f080105;
    public static int edtLottiCache            = 0x7f080106;
    public static int edtLottiChiusure         = 0x7f080107;
    public static int edtLottiFlaconi          = 0x7f080108;
    public static int edtNote                  = 0x7f080109;
    public static int edtNoteEtichette         = 0x7f08010a;
    public static int edtResiduo1              = 0x7f08010b;
    public static int edtResiduo2              = 0x7f08010c;
    public static int edtResiduo3              = 0x7f08010d;
    public static int edtResiduo4              = 0x7f08010e;
    public static int edtResiduo5              = 0x7f08010f;
    public static int edtRotolo1               = 0x7f080110;
    public static int edtRotolo2               = 0x7f080111;
    public static int edtRotolo3               = 0x7f080112;
    public static int edtRotolo4               = 0x7f080113;
    public static int edtRotolo5               = 0x7f080114;
    public static int fabBarcode               = 0x7f08011e;
    public static int headerLayout             = 0x7f080138;
    public static int layout_selezione         = 0x7f080153;
    public static int loaderOverlay            = 0x7f08015c;
    public static int logout                    = 0x7f08015d;
    public static int overlay_controlliqualita = 0x7f0801bf;
    public static int overlay_saldocommessa    = 0x7f0801c0;
    public static int overlay_saldocommessa_content = 0x7f0801c1;
    public static int overlay_verificheiniziali = 0x7f0801c2;
    public static int progressLoader           = 0x7f0801d3;
    public static int qta_done                 = 0x7f0801d6;
    public static int qta_done_trash           = 0x7f0801d7;
    public static int qta_ordinata             = 0x7f0801d8;
    public static int qta_ordinata_trash       = 0x7f0801d9;
    public static int qta_versata              = 0x7f0801da;
    public static int qta_versata_trash        = 0x7f0801db;
    public static int recyclerViewOrdini       = 0x7f0801df;
    public static int recycler_componenti      = 0x7f0801e0;
    public static int recycler_controlli       = 0x7f0801e1;
    public static int recycler_controlli_trash = 0x7f0801e2;
    public static int recycler_controlliqualita = 0x7f0801e3;
    public static int recycler_controlliqualita_trash = 0x7f0801e4;
    public static int recycler_elencofasi      = 0x7f0801e5;
    public static int recycler_elencofasimacchina = 0x7f0801e6;
    public static int recycler_elencofasioperatore = 0x7f0801e7;
    public static int recycler_operatori       = 0x7f0801e8;
    public static int recycler_operatoriO      = 0x7f0801e9;
    public static int recycler_operatoriQ      = 0x7f0801ea;
    public static int recycler_operatoriR      = 0x7f0801eb;
    public static int rvElencoOrdini           = 0x7f0801f4;
    public static int spinnerDitte             = 0x7f08021d;
    public static int spinnerSedi              = 0x7f08021e;
    public static int spinnerTerminali         = 0x7f08021f;
    public static int stop_audio               = 0x7f080231;
    public static int tab1                     = 0x7f080236;
    public static int tab2                     = 0x7f080237;
    public static int tab3                     = 0x7f080238;
    public static int tabButtons               = 0x7f080239;
    public static int tabConsiderazioni        = 0x7f08023a;
    public static int tabContentScroll         = 0x7f08023b;
    public static int tabContentTable          = 0x7f08023c;
    public static int tabEtichette             = 0x7f08023d;
    public static int tabLotti                 = 0x7f08023e;
    public static int tabProdTable             = 0x7f080240;
    public static int tabSaldoContentTable     = 0x7f080241;
    public static int tag_decimal_updating     = 0x7f080246;
    public static int tag_raw_text             = 0x7f08024a;
    public static int testo_controllo          = 0x7f080251;
    public static int textDataDoc              = 0x7f080254;
    public static int textNomeOrdine           = 0x7f080256;
    public static int textProduct              = 0x7f080257;
    public static int text_codice              = 0x7f08025c;
    public static int text_descrizione         = 0x7f08025d;
    public static int text_intestazione        = 0x7f080261;
    public static int text_intestazione_controlli = 0x7f080262;
    public static int text_intestazione_controlli_trash = 0x7f080263;
    public static int text_intestazione_controlliqualita = 0x7f080264;
    public static int text_intestazione_controlliqualita_trash = 0x7f080265;
    public static int text_intestazione_elencofasi = 0x7f080266;
    public static int text_intestazione_elencofasimacchina = 0x7f080267;
    public static int text_intestazione_elencofasioperatore = 0x7f080268;
    public static int text_intestazione_operatori = 0x7f080269;
    public static int text_intestazione_operatoriO = 0x7f08026a;
    public static int text_intestazione_operatoriQ = 0x7f08026b;
    public static int text_intestazione_operatoriR = 0x7f08026c;
    public static int text_intestazione_tipoprod = 0x7f08026d;
    public static int text_intestazione_trash   = 0x7f08026e;
    public static int text_quantita            = 0x7f08026f;
    public static int titoloEtichette          = 0x7f08027a;
    public static int tvCliente                = 0x7f080287;
    public static int tvCodice                 = 0x7f080288;
    public static int tvCommessa               = 0x7f080289;
    public static int tvDataLimite             = 0x7f08028a;
    public static int tvDescrizione            = 0x7f08028b;
    public static int tvOrdine                 = 0x7f08028c;
    public static int tvQuantita               = 0x7f08028d;
    public static int tvQuantitaOrdine         = 0x7f08028e;
    public static int tvQuantitaVersata        = 0x7f08028f;
    public static int tvTipoArticolo           = 0x7f080290;
    public static int tvTitolo                 = 0x7f080291;

    private id() {}
  }

  public static final class layout {
    public static int activity_dettaglio_ordine = 0x7f0b001c;
    public static int activity_dettaglio_ordine2 = 0x7f0b001d;
    public static int activity_login           = 0x7f0b001e;
    public static int activity_main            = 0x7f0b001f;
    public static int activity_ordini          = 0x7f0b0020;
    public static int activity_selezione_ditta_sede = 0x7f0b0021;
    public static int activity_splash          = 0x7f0b0022;
    public static int dettaglio_ordine_produzione = 0x7f0b0033;
    public static int elenco_ordini_produzione = 0x7f0b0034;
    public static int form_controlli           = 0x7f0b0035;
    public static int form_lavorazione         = 0x7f0b0036;
    public static int form_presenze            = 0x7f0b0037;
    public static int form_verifica_iniziale   = 0x7f0b0038;
    public static int item_checkbox            = 0x7f0b003b;
    public static int item_componente_ordine   = 0x7f0b003c;
    public static int item_controllo_checkbox  = 0x7f0b003d;
    public static int item_controllo_valore    = 0x7f0b003e;
    public static int item_dettaglio_articolo  = 0x7f0b003f;
    public static int item_elenco_ordine       = 0x7f0b0040;
    public static int item_ordine              = 0x7f0b0041;
    public static int sample_interface         = 0x7f0b007b;
    public static int spinner_item             = 0x7f0b007f;
    public static int strings                  = 0x7f0b0080;

    private layout() {}
  }

  public static final class menu {
    public static int menu_dettaglio           = 0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher              = 0x7f0e0000;
    public static int ic_launcher_foreground   = 0x7f0e0001;
    public static int ic_launcher_round        = 0x7f0e0002;
    public static int splash_logo              = 0x7f0e0003;

    private mipmap() {}
  }

  public static final class raw {
    public static int alert_suono              = 0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int app_name                 = 0x7f11001c;

    private string() {}
  }

  public static final class style {
    public static int ButtonMain               = 0x7f12011f;
    public static int MyButtonStyle            = 0x7f120137;
    public static int MyButtonStyleAzioni      = 0x7f120138;
    public static int Theme_Quantotab          = 0x7f120274;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules             = 0x7f140000;
    public static int data_extraction_rules    = 0x7f140001;
    public static int file_paths               = 0x7f140002;
    public static int network_security_config  = 0x7f140003;

    private xml() {}
  }
}
