// Stands in for the hosted Parse mail service: each mail is written as a JSON file into a folder.
const fs = require('fs');
const path = require('path');

let seq = 0;

module.exports = function mailAdapter(dir) {
  fs.mkdirSync(dir, { recursive: true });
  const write = (kind, to, subject, link, text) => {
    const file = path.join(dir, `${Date.now()}-${++seq}-${kind}.json`);
    fs.writeFileSync(file, JSON.stringify({ kind, to, subject, link, text }, null, 2));
    return Promise.resolve();
  };
  return {
    sendMail: ({ to, subject, text }) => write('mail', to, subject, undefined, text),
    sendVerificationEmail: ({ link, appName, user }) =>
      write('verify', user.get('email'), `Please verify your e-mail for ${appName}`, link),
    sendPasswordResetEmail: ({ link, appName, user }) =>
      write('reset', user.get('email'), `Password reset for ${appName}`, link),
  };
};
