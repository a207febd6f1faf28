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
  DokId int auto_increment primary key,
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
  CzasSek int default 0
);

-- document positions
create table if not exists PozDok (
  PozId int auto_increment primary key,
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
