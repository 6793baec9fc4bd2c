// Waits until the azurite queue service on 127.0.0.1:10001 answers, then creates the queues
// named on the command line (an existing queue is fine). Signs as the app's account "mocdash",
// which start.sh gives azurite with the emulator's well-known dev key.
// Usage: node create-queues.js [--check] QUEUE...
const crypto = require('crypto');
const http = require('http');

const ACCOUNT = 'mocdash';
const KEY = 'Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==';
const HOST = '127.0.0.1';
const PORT = 10001;

function request(method, path, done) {
    const headers = {'x-ms-date': new Date().toUTCString(), 'x-ms-version': '2019-12-12'};
    const canonicalHeaders = Object.keys(headers).sort().map(h => h + ':' + headers[h] + '\n').join('');
    const stringToSign = method + '\n'.repeat(12) + canonicalHeaders + '/' + ACCOUNT + path;
    const signature = crypto.createHmac('sha256', Buffer.from(KEY, 'base64')).update(stringToSign, 'utf8').digest('base64');
    headers['Authorization'] = 'SharedKey ' + ACCOUNT + ':' + signature;
    headers['Content-Length'] = 0;
    const req = http.request({host: HOST, port: PORT, method: method, path: path, headers: headers}, res => {
        res.resume();
        res.on('end', () => done(null, res.statusCode));
    });
    req.on('error', err => done(err));
    req.end();
}

function waitUp(tries, done) {
    request('GET', '/' + ACCOUNT + '/', (err, status) => {
        if (!err) return done(true);
        if (tries <= 1) return done(false);
        setTimeout(() => waitUp(tries - 1, done), 500);
    });
}

const args = process.argv.slice(2);
const check = args[0] === '--check';
const queues = check ? [] : args;

waitUp(check ? 1 : 60, up => {
    if (!up) {
        if (!check) console.error('azurite queue service did not answer on ' + HOST + ':' + PORT);
        process.exit(1);
    }
    let left = queues.length;
    queues.forEach(name => request('PUT', '/' + ACCOUNT + '/' + name, (err, status) => {
        if (err || (status !== 201 && status !== 204 && status !== 409)) {
            console.error('creating queue ' + name + ' failed: ' + (err || 'HTTP ' + status));
            process.exit(1);
        }
        if (--left === 0) process.exit(0);
    }));
});
