-- Sample rows for the tests (in-memory database stand-in)
INSERT INTO FIRMY (xx, firma, f, flg_eshop, ico, nazov1, ulica, mesto, psc, censkup, zlava, trasa, saldo_max, saldo_lps, email) VALUES
 ('DEMO', 'DEMO', 'P', 'demo@eshop.example', '36460737', 'Demo s.r.o.', 'Hlavná 1', 'Košice', '040 01', '001', 2, 'KE', 15000, 3000, 'demo@demo.example');
INSERT INTO FIRMY (xx, firma, pobocka, flg_eshop, nazov1, mesto) VALUES ('DEMO.003', 'DEMO', '003', 'sklad@demo.example', 'Demo sklad', 'Prešov');
INSERT INTO FIRMY (xx, firma, neaktivna, nazov1, mesto) VALUES ('STARA', 'STARA', 'A', 'Stará firma', 'Nitra');
INSERT INTO FIRMY (xx, firma, nazov1, mesto, censkup, odbskup) VALUES ('MALIAR', 'MALIAR', 'Maliar', 'Poprad', '001', 'MALIARI');
INSERT INTO ADRESA (xx, nazov1, mesto, sklad) VALUES ('ESHOP', 'E-shop', 'Košice', '001');
INSERT INTO C_OBP (xx, nazov, rezerv, f_doplnpc, f_zavazna) VALUES ('ESHOP', 'Objednávky z e-shopu', 'A', 'A', 'A');
INSERT INTO C_SKLADY (xx, nazov) VALUES ('001', 'Hlavný sklad');
INSERT INTO C_SKLADY (xx, nazov) VALUES ('002', 'Žilina');
INSERT INTO C_SKLADY (xx, nazov, neaktivna) VALUES ('003', 'Zrušený', 'A');
INSERT INTO C_OBPSTAV (xx, nazov, neaktivna) VALUES ('9', 'Archív', 'A');
INSERT INTO C_PSC (xx, nazov, mesto) VALUES ('04001', 'Košice', 'Košice');
INSERT INTO C_XPRM (tabulka, stlpec, nazov) VALUES ('TOVARY', 'X_ODTIEN', 'Odtieň');
INSERT INTO APPUSERS (xx, pracovisko) VALUES ('U1', 'Sklad');
INSERT INTO APPUSERS (xx, pracovisko) VALUES ('U2', 'Predajňa');
INSERT INTO APPUSERS (xx, pracovisko) VALUES ('U3', 'Sklad');
INSERT INTO FIRKONTAKT (xx, firma, active, meno, priezvisko, email) VALUES ('00000007', 'DEMO', 'A', 'Ján', 'Hraško', 'jan@demo.example');
INSERT INTO FIRKONTAKT (xx, firma, priezvisko) VALUES ('K00000099', 'MALIAR', 'Import');
INSERT INTO TN_PRM (xx, valstr) VALUES ('PcKasaManager/Talos/Obdobie', '2024-01-01');

INSERT INTO TOVARY (xx, nazov, kategoria, druh, prodskup, mj, balenie, sadzba_dph, flg_eshop, part_no) VALUES ('P1', 'Farba biela 5L', 'T', 'FARBY', 'G1', 'ks', 12, 20, 'A', 'PN-1');
INSERT INTO TOVARY (xx, nazov, kategoria, druh, prodskup, mj, sadzba_dph, flg_eshop) VALUES ('P2', 'Montáž', 'S', 'SLUZBY', 'G2', 'hod', 20, 'A');
INSERT INTO TOVARY (xx, nazov, kategoria, druh, mj, sadzba_dph) VALUES ('P3', 'Farba modrá 5L', 'T', 'FARBY', 'ks', 20);
INSERT INTO TOVBARCODE (xx, kod, barcode, hlavny) VALUES ('B1', 'P1', '8580000000011', 'A');
INSERT INTO TOVBARCODE (xx, kod, barcode) VALUES ('B2', 'P1', '8580000000028');
INSERT INTO TOVCENY (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, zl_typ, zl_t) VALUES
 ('C1', 'P1', '001', 'A', DATE '2020-01-01', DATE '2099-12-31', 10, 12, 20, 'C', 5);
INSERT INTO TOVCENY (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, zl_typ, zl_t, akcia) VALUES
 ('C2', 'P1', '001', 'B', trunc(sysdate) - 2, trunc(sysdate) + 10, 8, 9.6, 20, 'B', 10, 'JAR');
INSERT INTO TOVCENY (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, zl_typ) VALUES
 ('C3', 'P2', '001', 'A', DATE '2020-01-01', DATE '2099-12-31', 30, 36, 20, 'A');
INSERT INTO TOVCENY (xx, kod, censkup, typceny, datum_od, datum_do, cm_bdph, cm_sdph, sadzba_dph, zl_typ) VALUES
 ('C4', 'P3', '001', 'A', DATE '2020-01-01', DATE '2099-12-31', 10, 12, 20, 'D');
INSERT INTO SKDISP (xx, kod, sklad, disp, xd) VALUES ('D1', 'P1', '001', 4, sysdate);
INSERT INTO RSSTAV (xx, kod, sklad, stav, d_spotreba) VALUES ('R1', 'P1', '001', 4, DATE '2030-06-30');
INSERT INTO SKALIAS (xx, kod, alias, anazov) VALUES ('A1', 'P1', 'CZ', 'Barva bílá 5L');
INSERT INTO SKZLAV (xx, druh, odbskup, zlava) VALUES ('Z1', 'FARBY', 'MALIARI', 12.5);
INSERT INTO SKSTAVY (xx, kod, sklad, nadcena, origdoklad, origdatum) VALUES ('S1', 'P1', '001', 6.5, 'PR/1', DATE '2024-01-10');
INSERT INTO SKSTAVY (xx, kod, sklad, nadcena, origdoklad, origdatum) VALUES ('S2', 'P1', '001', 7.25, 'PR/2', DATE '2024-03-10');
INSERT INTO DOCUMENTS (xx, modul, origxx, druh, nazov, popis, xd) VALUES ('DOC1', 'ITEMS', 'P1', 'MANUAL', 'navod.pdf', 'Návod', sysdate);
INSERT INTO DOCUMENTS (xx, modul, origxx, druh, nazov, xd) VALUES ('DOC2', 'ITEMS', 'P1', 'VIEW', 'foto.png', sysdate);

INSERT INTO OBPH (xx, druhdok, cdok, datum, firma, extcis) VALUES ('O1', 'ESHOP', 7, DATE '2024-05-02', 'DEMO', 'WEB-7');
INSERT INTO OBPR (xx, xh, xn, kod, mn, cd_suma, cm_suma) VALUES ('O1R1', 'O1', 1, 'P1', 25, 300, 250);
INSERT INTO OBCPH (xx, druhdok, cdok, datum, stav, firmaxx) VALUES ('Q1', 'CP', 1, DATE '2024-04-01', '0', 'DEMO');
INSERT INTO OBCPH (xx, druhdok, cdok, datum, stav, firmaxx) VALUES ('Q2', 'CP', 2, DATE '2024-04-02', 'A', 'DEMO');
INSERT INTO OBCPH (xx, druhdok, cdok, datum, stav, firmaxx) VALUES ('Q3', 'CP', 3, DATE '2024-04-03', 'A', 'DEMO.003');
INSERT INTO OBCPR (xx, xh, xn, kod, mn, cd_suma, cm_suma) VALUES ('Q1R1', 'Q1', 1, 'P1', 2, 24, 20);
INSERT INTO OBCPR (xx, xh, xn, kod, mn, cd_suma, cm_suma) VALUES ('Q2R1', 'Q2', 1, 'P2', 1, 36, 30);
INSERT INTO SKLADH (xx, druhdok, cdok, kategoria, datum, firma) VALUES ('S1', 'DL01', 11, 'D', DATE '2024-05-03', 'DEMO');
INSERT INTO SKLADH (xx, druhdok, cdok, kategoria, datum, firma) VALUES ('S2', 'PR01', 12, 'P', DATE '2024-05-03', 'DEMO');
INSERT INTO SKLADR (xx, xh, xn, kod, mnv, uc_suma) VALUES ('S1R1', 'S1', 1, 'P1', 3, 30);
INSERT INTO SKLADR (xx, xh, xn, kod, mnv, uc_suma) VALUES ('S1R2', 'S1', 2, 'P2', 2, 60);
INSERT INTO SKLADR (xx, xh, xn, kod, mnv, uc_suma) VALUES ('S2R1', 'S2', 1, 'P1', 5, 50);
INSERT INTO SALDO (saldo, firma, origdoklad, datum, splatnost, msumauc, dsumauc) VALUES ('P', 'DEMO', 'FV/1', DATE '2024-01-01', DATE '2024-01-15', 100, 0);
INSERT INTO SALDO (saldo, firma, origdoklad, datum, splatnost, msumauc, dsumauc) VALUES ('P', 'DEMO', 'FV/2', trunc(sysdate), trunc(sysdate) + 14, 50, 10);
INSERT INTO SALDO (saldo, firma, origdoklad, datum, splatnost, msumauc, dsumauc, flg_par) VALUES ('P', 'DEMO', 'FV/0', DATE '2023-01-01', DATE '2023-01-15', 70, 70, 'A');
INSERT INTO SALDO (saldo, firma, origdoklad, datum, splatnost, msumauc, dsumauc) VALUES ('Z', 'DEMO', 'FD/1', DATE '2024-02-01', DATE '2024-02-15', 0, 80);
INSERT INTO SALDO (saldo, firma, origdoklad, datum, splatnost, msumauc, dsumauc) VALUES ('B', 'DEMO', 'ZF/1', DATE '2024-03-01', DATE '2024-03-01', 0, 40);
INSERT INTO SALDO (saldo, firma, pobocka, origdoklad, datum, splatnost, msumauc, dsumauc) VALUES ('P', 'MALIAR', '01', 'FV/5', DATE '2024-03-01', DATE '2024-03-15', 25, 0);

INSERT INTO OBVH (xx, druhdok, cdok, datum) VALUES ('PO1', 'SBO1', 5, trunc(sysdate) - 5);
INSERT INTO OBVR (xx, xh, xn, kod, sklad, mn) VALUES ('PO1R1', 'PO1', 1, 'P1', '001', 20);
INSERT INTO OBVR (xx, xh, xn, kod, sklad, mn, mndod) VALUES ('PO1R2', 'PO1', 2, 'P1', '001', 10, 4);
INSERT INTO FAP (xx) VALUES ('F1');
INSERT INTO PCKASALIST (xx, nazov, sklad, xp) VALUES ('K1', 'Pokladnica 1', '002', 'ZA01');
INSERT INTO PCKASALIST (xx, nazov, neaktivna) VALUES ('K2', 'Stará pokladnica', 'A');
INSERT INTO C_PLATBY (xx, druh) VALUES ('CARD', 'B');
INSERT INTO FO_ZAM (xx, meno, str, kartatyp, limtd, limtm) VALUES ('E1', 'Mrkvička Jozef', 'LK62', 'K', 10, 100);
INSERT INTO FO_KARTY (xx, evid, osc) VALUES ('8700C033E6', '12054', 'E1');
