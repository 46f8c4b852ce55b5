CREATE TABLE IF NOT EXISTS idempotent_retry (
  id bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  idempotent_key varchar(64) NOT NULL,
  request_path varchar(128) NOT NULL,
  request_ip varchar(16) NOT NULL,
  request_body text,
  response_body text NOT NULL,
  fail_reason varchar(256) NOT NULL,
  status int NOT NULL,
  request_times int DEFAULT NULL,
  request_time datetime NOT NULL,
  update_time datetime DEFAULT NULL,
  KEY idx_idempotent_key (idempotent_key)
) DEFAULT CHARSET=utf8mb4;
