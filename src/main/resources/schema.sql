-- The tables of the shop's database that this part reads and writes (H2 in SQL Server mode).

-- settings
create table if not exists Konfig (
  ParGrupa varchar(100) not null,
  ParNazwa varchar(100) not null,
  ParWartosc varchar(255),
  primary key (ParGrupa, ParNazwa)
);

-- contractors
create table if not exists Kontrahent (
  KontrId int primary key,
  Rezerwa1 varchar(255),
  Zmiana datetime
);

-- documents: sales documents of a register and recipe documents (TypDok 25)
create table if not exists Dok (
  DokId int identity primary key,
  TypDok int not null,
  NrDok varchar(60),
  Data datetime,
  MagId int,
  KasaId int,
  Zrodlo int default 0,
  TypTekstu int default 0,
  Netto decimal(19,4) default 0,
  Podatek decimal(19,4) default 0,
  DoZaplaty decimal(19,4) default 0,
  Saldo decimal(19,4) default 0,
  Przeplyw decimal(19,4) default 0,
  CzasSek int default 0
);

-- document positions
create table if not exists PozDok (
  PozId int identity primary key,
  DokId int not null,
  Kolejnosc int,
  TowId int,
  Rodzaj int default 0,
  IloscPrzych decimal(19,4) default 0,
  IloscRozch decimal(19,4) default 0,
  Cena decimal(19,4) default 0,
  CenaBrutto decimal(19,4) default 0,
  CenaZakupu decimal(19,4) default 0,
  StawkaVat int default 0,
  Jm varchar(10),
  Wartosc decimal(19,4) default 0
);

-- recipe: patterns, products, warehouse prices, document links, batches and batch movements
create table if not exists Wzorzec (
  WzorId int primary key,
  Nazwa varchar(100),
  TypWzorca int default 0 not null,
  Automatyczny int default 0,
  TowId int,
  Ilosc decimal(19,4) default 0
);

create table if not exists PozWzorca (
  PozWzorId int identity primary key,
  WzorId int not null,
  TowId int,
  Ilosc decimal(19,4) default 0,
  CenaDet decimal(19,4) default 0
);

-- products: Partie = 1 when the product's stock is kept in batches
create table if not exists Towar (
  TowId int primary key,
  Nazwa varchar(100),
  Partie int default 0
);

-- a product's current price in a warehouse
create table if not exists Istw (
  MagId int not null,
  TowId int not null,
  CenaMag decimal(19,4),
  primary key (MagId, TowId)
);

-- a document's links to other documents (a recipe to its sub-recipes)
create table if not exists DokLink (
  LinkId int identity primary key,
  DokId int not null,
  PowiazDokId int not null
);

-- batches; PmId is numbered per product, the warehouse is that of the position's document
create table if not exists Partia (
  PmId int not null,
  TowId int not null,
  ZrodloId int,
  TypWartosci int,
  Data datetime,
  TypTekstu int,
  NrDok varchar(60),
  Zrodlo int,
  WaznyDo datetime,
  Cena decimal(19,4),
  Jm varchar(10),
  IloscPocz decimal(19,4),
  IloscPoz decimal(19,4),
  Komentarz varchar(255),
  PozId int,
  primary key (TowId, PmId)
);

-- batch movements: Ilosc is negative for what was taken from a batch
create table if not exists RuchPartii (
  RuchId int identity primary key,
  PmId int not null,
  TowId int not null,
  Typ int,
  DokId int,
  PozId int,
  Ilosc decimal(19,4),
  Data datetime
);

-- loyalty points: points per work document and per partner card (Typ is the rule id, -1 none), assortments
create table if not exists DokPunkty (
  DokId int not null,
  Typ int,
  Kiedy datetime,
  Kwota decimal(19,4)
);

create table if not exists ParPunkty (
  ParId int not null,
  Typ int,
  Kiedy datetime,
  Kwota decimal(19,4)
);

create table if not exists Asortyment (
  AsortId int primary key,
  Nazwa varchar(100)
);

-- sales import and receipt table: registers, cashiers, register journal entries (Paragon) with their lines, loyalty info, rules and foreign-currency payments
create table if not exists Kasa (
  KasaId int primary key,
  Numer int,
  MagId int,
  Stanowisko varchar(60),
  Nazwa varchar(100)
);

create table if not exists Kasjer (
  UzId int primary key,
  NrKasjera int
);

create table if not exists Paragon (
  ParId int identity primary key,
  Typ int,
  KasaId int,
  Stanowisko varchar(60),
  KluczKlienta varchar(60),
  Data datetime,
  Kasjer varchar(30),
  NrDok varchar(60),
  NrSystemowy int,
  Rabat decimal(19,4),
  DoZaplaty decimal(19,4),
  KaucjaSprzedana decimal(19,4),
  KaucjaZwrocona decimal(19,4),
  KontrExtId int,
  NIP varchar(30),
  GrupyGTU varchar(100),
  Kwota decimal(19,4),
  SumaRachunkow decimal(19,4),
  Gotowka decimal(19,4),
  Karta decimal(19,4),
  Bon decimal(19,4),
  Kredyt decimal(19,4),
  Przelew decimal(19,4),
  Czek decimal(19,4),
  Inne decimal(19,4),
  Zaplacono decimal(19,4)
);

create table if not exists ParagonPoz (
  ParPozId int identity primary key,
  ParId int not null,
  Rodzaj int,
  TowId int,
  StawkaVat int,
  Ilosc decimal(19,4),
  Netto decimal(19,4),
  Brutto decimal(19,4),
  PozParagonuId int
);

create table if not exists ParagonLojal (
  ParPozId int not null,
  RegulaId int,
  Etykieta varchar(100),
  Typ int,
  Liczba decimal(19,4)
);

create table if not exists ParagonRegula (
  ParId int not null,
  RegulaId int,
  Numer int
);

create table if not exists ParagonWaluta (
  ParId int not null,
  WalutaId int,
  Kurs decimal(19,4),
  KwotaWal decimal(19,4),
  Kwota decimal(19,4)
);
