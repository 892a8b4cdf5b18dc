-- Table that TranslationDAO reads and writes; plain SQL for Oracle and PostgreSQL alike.
create table sys_translation (
  owner_id    numeric(19)    not null,
  language    varchar(10)    not null,
  key         varchar(4000)  not null,
  translation varchar(4000)
);
