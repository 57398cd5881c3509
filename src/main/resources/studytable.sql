CREATE TABLE IF NOT EXISTS studies (
    syui VARCHAR(128) PRIMARY KEY,
    ohub VARCHAR(64),
    csta INT,
    nint INT
);
