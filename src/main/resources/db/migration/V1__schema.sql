-- Схемата на каталога с артикули. V31 (Java миграция) идва след нея.

CREATE TABLE tax_groups (
    id               uuid PRIMARY KEY,
    name             varchar(255) NOT NULL UNIQUE,
    vat_percent      numeric(5, 2) NOT NULL,
    fiscal_tax_group varchar(2)   NOT NULL
);

CREATE TABLE markup_groups (
    id                 uuid PRIMARY KEY,
    name               varchar(150) NOT NULL UNIQUE,
    markup_percent     numeric(5, 2),
    min_markup_percent numeric(5, 2),
    max_markup_percent numeric(5, 2)
);

CREATE TABLE article_groups (
    id                                  uuid PRIMARY KEY,
    name                                varchar(255) NOT NULL UNIQUE,
    description                         text,
    excluded_from_loyalty_card_discount boolean      NOT NULL DEFAULT false,
    default_markup_percent              numeric(5, 2),
    fixed_markup                        boolean      NOT NULL DEFAULT false,
    max_markup_percent                  numeric(5, 2),
    parent_id                           uuid,
    sort_order                          integer
);

CREATE TABLE articles (
    id                         uuid PRIMARY KEY,
    sku                        varchar(32)  NOT NULL UNIQUE,
    plu_code                   integer UNIQUE,
    name                       varchar(255) NOT NULL,
    tax_group_id               uuid         NOT NULL REFERENCES tax_groups (id),
    purchase_price             numeric(12, 4),
    markup_percent             numeric(9, 2),
    sale_price                 numeric(12, 4),
    is_price_manual            boolean      NOT NULL DEFAULT false,
    awaiting_completion        boolean      NOT NULL DEFAULT false,
    awaiting_from              varchar(255),
    is_weighted                boolean      NOT NULL DEFAULT false,
    price_per_kg               numeric(12, 4),
    manufacturer_name          varchar(255),
    country_of_origin          varchar(255),
    created_by                 varchar(255),
    unit_of_measure            varchar(32),
    description                text,
    display_name               varchar(255),
    brand                      varchar(255),
    specification              varchar(255),
    percent                    numeric(9, 3),
    weight                     numeric(12, 3),
    weight_unit                varchar(32),
    shelf_life_days            integer,
    decomposition_coefficient  numeric(12, 4),
    batch_number               varchar(255),
    expiry_date                date,
    storage_temperature_regime varchar(255),
    scale_barcode_format       varchar(255),
    allergens                  varchar(200),
    composition                text,
    expiry_date_type           varchar(255),
    is_composite               boolean      NOT NULL DEFAULT false,
    markup_group_id            uuid REFERENCES markup_groups (id),
    pending_markup_percent     numeric(9, 2),
    image                      bytea,
    image_content_type         varchar(255),
    active                     boolean      NOT NULL DEFAULT true,
    merged_into                uuid,
    created_at                 timestamptz  NOT NULL,
    updated_at                 timestamptz  NOT NULL
);

-- Членството в групи. Изтриването на група маха и членствата ѝ.
CREATE TABLE article_group_memberships (
    article_id uuid NOT NULL REFERENCES articles (id) ON DELETE CASCADE,
    group_id   uuid NOT NULL REFERENCES article_groups (id) ON DELETE CASCADE,
    PRIMARY KEY (article_id, group_id)
);

CREATE TABLE barcodes (
    id         uuid PRIMARY KEY,
    code       varchar(32) NOT NULL UNIQUE,
    article_id uuid        NOT NULL REFERENCES articles (id),
    retired    boolean     NOT NULL DEFAULT false,
    retired_at timestamptz
);

CREATE TABLE article_bundles (
    id                  uuid PRIMARY KEY,
    parent_article_id   uuid         NOT NULL,
    barcode             varchar(64)  NOT NULL UNIQUE,
    name                varchar(255) NOT NULL,
    unit_of_measure     varchar(20)  NOT NULL,
    quantity_per_bundle integer      NOT NULL,
    active              boolean      NOT NULL DEFAULT true,
    created_at          timestamptz  NOT NULL
);

CREATE TABLE article_ingredients (
    id                    uuid PRIMARY KEY,
    composite_article_id  uuid           NOT NULL,
    ingredient_article_id uuid           NOT NULL,
    quantity              numeric(12, 4) NOT NULL,
    created_at            timestamptz    NOT NULL
);

CREATE TABLE article_status_history (
    id           uuid PRIMARY KEY,
    article_id   uuid        NOT NULL,
    action       varchar(20) NOT NULL,
    performed_by varchar(255),
    reason       varchar(255),
    performed_at timestamptz NOT NULL
);

CREATE TABLE price_history (
    id         uuid PRIMARY KEY,
    article_id uuid        NOT NULL,
    old_price  numeric(12, 4),
    new_price  numeric(12, 4),
    changed_by varchar(255),
    reason     varchar(1000),
    changed_at timestamptz NOT NULL
);

CREATE TABLE price_change_alerts (
    id              uuid PRIMARY KEY,
    article_id      uuid        NOT NULL,
    article_name    varchar(255),
    barcode         varchar(255),
    old_sale_price  numeric(12, 4),
    new_sale_price  numeric(12, 4),
    acknowledged    boolean     NOT NULL DEFAULT false,
    acknowledged_by varchar(255),
    acknowledged_at timestamptz,
    created_at      timestamptz NOT NULL
);

CREATE TABLE promotions (
    id               uuid PRIMARY KEY,
    name             varchar(255)  NOT NULL,
    article_group_id uuid          NOT NULL,
    discount_percent numeric(5, 2) NOT NULL,
    start_date       date          NOT NULL,
    end_date         date          NOT NULL,
    active           boolean       NOT NULL DEFAULT true
);

CREATE TABLE article_label_prints (
    id         uuid PRIMARY KEY,
    article_id uuid        NOT NULL,
    printed_at timestamptz NOT NULL,
    price      numeric(12, 4)
);

CREATE TABLE article_duplicate_dismissals (
    id                uuid PRIMARY KEY,
    first_article_id  uuid        NOT NULL,
    second_article_id uuid        NOT NULL,
    dismissed_by      varchar(255),
    dismissed_at      timestamptz NOT NULL
);

CREATE TABLE article_merges (
    id                uuid PRIMARY KEY,
    kept_article_id   uuid         NOT NULL,
    merged_article_id uuid         NOT NULL UNIQUE,
    kept_name         varchar(255) NOT NULL,
    merged_name       varchar(255) NOT NULL,
    merged_by         varchar(255),
    merged_at         timestamptz  NOT NULL,
    done_services     varchar(500) NOT NULL DEFAULT '',
    summary           text
);

CREATE TABLE article_merge_late_moves (
    id       uuid PRIMARY KEY,
    merge_id uuid        NOT NULL,
    service  varchar(20) NOT NULL,
    moved_on date        NOT NULL,
    moved_at timestamptz NOT NULL,
    moved    text        NOT NULL
);

CREATE TABLE article_supplier_names (
    id              uuid PRIMARY KEY,
    article_id      uuid         NOT NULL,
    supplier_id     uuid,
    supplier_name   varchar(255),
    document_name   varchar(500) NOT NULL,
    normalized_name varchar(500) NOT NULL,
    times_seen      integer      NOT NULL,
    first_seen_at   timestamptz  NOT NULL,
    last_seen_at    timestamptz  NOT NULL,
    learned_by      varchar(255)
);

CREATE TABLE group_keyword_rules (
    id            uuid PRIMARY KEY,
    keyword       varchar(100) NOT NULL,
    group_name    varchar(255) NOT NULL,
    subgroup_name varchar(255),
    yields        boolean      NOT NULL,
    active        boolean      NOT NULL,
    created_by    varchar(255),
    updated_at    timestamptz  NOT NULL
);

CREATE TABLE name_abbreviations (
    id           uuid PRIMARY KEY,
    phrase       varchar(200) NOT NULL,
    normalized   varchar(200) NOT NULL,
    abbreviation varchar(50)  NOT NULL,
    active       boolean      NOT NULL DEFAULT true,
    note         varchar(300),
    created_by   varchar(255),
    created_at   timestamptz  NOT NULL,
    updated_at   timestamptz
);

-- Кеш на баркодове, намерени в онлайн каталога (локален, не се репликира).
CREATE TABLE online_barcodes (
    id        uuid PRIMARY KEY,
    code      varchar(32)  NOT NULL UNIQUE,
    name      varchar(500),
    brand     varchar(255),
    quantity  varchar(100),
    image_url varchar(1000),
    found_at  timestamptz  NOT NULL
);
