// Stands in for the hosted Parse backend: parse-server on PostgreSQL, with the mail and push
// stand-ins, and client pushes from a logged-in user let through as hosted Parse allowed.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');
const pushAdapter = require('./push-adapter');

const appId = 'whistle-local';
const clientKey = 'whistle-client-key';
const masterKey = 'whistle-master-key';
const serverURL = 'http://localhost:1337/parse';

async function clientPush(req, res, next) {
  const body = req.body || {};
  const token = req.get('X-Parse-Session-Token') || body._SessionToken;
  if (token) {
    const me = await fetch(`${serverURL}/users/me`, {
      headers: {
        'X-Parse-Application-Id': req.get('X-Parse-Application-Id') || body._ApplicationId || '',
        'X-Parse-Client-Key': req.get('X-Parse-Client-Key') || body._ClientKey || '',
        'X-Parse-Session-Token': token,
      },
    });
    if (me.status === 200) {
      if (body._ApplicationId && !req.get('X-Parse-Application-Id')) body._MasterKey = masterKey;
      else req.headers['x-parse-master-key'] = masterKey;
    }
  }
  const where = body.where;
  if (where && typeof where.channels === 'string') where.channels = { $all: [where.channels] };
  next();
}

async function main() {
  const parse = new ParseServer({
    appId,
    clientKey,
    masterKey,
    appName: 'Whistle',
    databaseURI: 'postgres://parse:parse@localhost:5432/parse',
    serverURL,
    publicServerURL: serverURL,
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false }, // unknown email: an error, as hosted Parse gave
    emailAdapter: mailAdapter(path.join(__dirname, 'mail')),
    push: { adapter: pushAdapter(path.join(__dirname, 'pushes.jsonl')) },
    filesAdapter: new FSFilesAdapter(),
    fileUpload: {
      enableForPublic: true,
      enableForAnonymousUser: true,
      enableForAuthenticatedUser: true,
      allowedFileUrlDomains: ['localhost'],
    },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
  });
  await parse.start();
  const app = express();
  app.post('/parse/push', express.json({ type: '*/*' }), (req, res, next) => clientPush(req, res, next).catch(next));
  app.use('/parse', parse.app);
  app.listen(1337, '127.0.0.1');
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
