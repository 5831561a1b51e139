CREATE TABLE IF NOT EXISTS schema_subjects (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    compatibility_level VARCHAR(16) NULL
);

CREATE TABLE IF NOT EXISTS schema_records (
    id INT AUTO_INCREMENT PRIMARY KEY,
    schema_fingerprint BIGINT NOT NULL,
    subject_id INT NOT NULL,
    record MEDIUMTEXT NOT NULL,
    latest BOOLEAN NOT NULL,
    UNIQUE (subject_id, schema_fingerprint)
);
